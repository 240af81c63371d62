/*
 * Limits on recording length and nearby living actors for an edition. The constructor enforces
 * positive, ordered bounds with the default inside them, and the resolve methods clamp configured
 * values into range.
 */
package com.elralio.edition;

public record RecordingPolicy(int defaultSeconds, int minimumSeconds, int maximumSeconds,
        int defaultLivingActors, int maximumLivingActors, boolean fixedDuration) {
    public RecordingPolicy {
        if (defaultSeconds <= 0 || minimumSeconds <= 0 || maximumSeconds < minimumSeconds) {
            throw new IllegalArgumentException("Recording durations must be positive and ordered");
        }
        if (defaultSeconds < minimumSeconds || defaultSeconds > maximumSeconds) {
            throw new IllegalArgumentException("Default recording duration must be within the allowed range");
        }
        if (defaultLivingActors <= 0 || maximumLivingActors < defaultLivingActors) {
            throw new IllegalArgumentException("Living actor limits must be positive and ordered");
        }
    }

    public static RecordingPolicy free() {
        return new RecordingPolicy(180, 180, 180, 64, 128, true);
    }

    public static RecordingPolicy pro() {
        return new RecordingPolicy(300, 180, 600, 64, 128, false);
    }

    public int resolveBufferSeconds(int configured) {
        // Fixed-duration policies ignore the configured value entirely, so the free policy always
        // records 180 seconds.
        if (fixedDuration) {
            return defaultSeconds;
        }
        return Math.max(minimumSeconds, Math.min(maximumSeconds, configured));
    }

    public int resolveLivingActorLimit(int configured) {
        // Clamps to 1 through the maximum without using the default, so 0 becomes 1 and 200
        // becomes 128 for both editions.
        return Math.max(1, Math.min(maximumLivingActors, configured));
    }
}
