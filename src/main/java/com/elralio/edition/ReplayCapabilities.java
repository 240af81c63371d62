/*
 * Replay viewer features per edition: free allows only normal speed and no extra tools, while pro
 * adds four more speeds and every tool.
 */
package com.elralio.edition;

import java.util.Set;

public record ReplayCapabilities(Set<Double> speeds, boolean tickStepping, boolean decodedPackets,
        boolean measurements, boolean advancedFilters) {
    public ReplayCapabilities {
        // Copying makes the set immutable and rejects null elements before the check that 1.0 is
        // present.
        speeds = Set.copyOf(speeds);
        if (speeds.isEmpty() || !speeds.contains(1.0D)) {
            throw new IllegalArgumentException("Replay speeds must contain 1.0");
        }
    }

    public static ReplayCapabilities free() {
        return new ReplayCapabilities(Set.of(1.0D), false, false, false, false);
    }

    public static ReplayCapabilities pro() {
        return new ReplayCapabilities(Set.of(0.25D, 0.5D, 1.0D, 2.0D, 4.0D), true, true, true, true);
    }
}
