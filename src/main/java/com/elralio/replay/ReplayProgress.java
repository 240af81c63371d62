/*
 * Validated progress-bar content: a non-blank label, a fill fraction from 0 to 1, and the playback
 * state.
 */
package com.elralio.replay;

public record ReplayProgress(String text, float progress, PlaybackState state) {
    public ReplayProgress {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("text must not be blank");
        if (progress < 0.0F || progress > 1.0F) throw new IllegalArgumentException("progress must be between 0 and 1");
        if (state == null) throw new IllegalArgumentException("state must not be null");
    }
}
