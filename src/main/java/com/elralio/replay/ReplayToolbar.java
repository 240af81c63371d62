/*
 * Lays out replay controls in slots 0 to 8, adding tick stepping and speed cycling only when the
 * capabilities allow them.
 */
package com.elralio.replay;

import com.elralio.edition.ReplayCapabilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public record ReplayToolbar(Map<Integer, ReplayControl> controls) {
    public ReplayToolbar {
        controls = Map.copyOf(controls);
    }

    public static ReplayToolbar create(ReplayCapabilities capabilities) {
        // Fixed slots are 0 back, 2 play/pause, 4 inspect, 5 teleport, 6 forward and 8 exit; slots
        // 1, 7 and 3 stay empty without the optional features.
        Map<Integer, ReplayControl> controls = new LinkedHashMap<>();
        controls.put(0, ReplayControl.SEEK_BACK_10S);
        controls.put(2, ReplayControl.PLAY_PAUSE);
        controls.put(4, ReplayControl.INSPECT);
        controls.put(5, ReplayControl.TELEPORT_TO_TARGET);
        controls.put(6, ReplayControl.SEEK_FORWARD_10S);
        controls.put(8, ReplayControl.EXIT);
        if (capabilities.tickStepping()) {
            controls.put(1, ReplayControl.PREVIOUS_TICK);
            controls.put(7, ReplayControl.NEXT_TICK);
        }
        if (capabilities.speeds().size() > 1) controls.put(3, ReplayControl.SPEED_CYCLE);
        return new ReplayToolbar(controls);
    }

    public Optional<ReplayControl> controlAt(int slot) {
        // Empty for unused slots.
        return Optional.ofNullable(controls.get(slot));
    }
}
