/*
 * Formats playback position, duration and speed into a progress label and fill fraction.
 */
package com.elralio.replay;

import java.util.Locale;

public final class ReplayProgressDisplay {
    private ReplayProgressDisplay() {
    }

    public static ReplayProgress create(PlaybackState state, long positionTicks, long durationTicks, double speed) {
        long safeDuration = Math.max(0, durationTicks);
        // Clamping keeps the fraction within 0..1 as ReplayProgress requires; a zero duration
        // shows 0.
        long safePosition = Math.max(0, Math.min(positionTicks, safeDuration));
        float progress = safeDuration == 0 ? 0F : (float) safePosition / safeDuration;
        String text = state.name() + " "
                + time(safePosition) + " / " + time(safeDuration)
                + " | " + String.format(Locale.ROOT, "%.1fx", speed);
        return new ReplayProgress(text, progress, state);
    }

    private static String time(long ticks) {
        // Divides by 20 ticks per second; 1300 ticks is 65 seconds, shown as 01:05.
        long totalSeconds = ticks / 20L;
        return String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60L, totalSeconds % 60L);
    }
}
