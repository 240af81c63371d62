/*
 * One browser slot: a kind, the replay for REPLAY slots, and whether clicks on it act.
 */
package com.elralio.gui;

import com.elralio.storage.ReplayMetadata;

import java.util.Optional;

public record ReplayBrowserSlot(Kind kind, Optional<ReplayMetadata> replay, boolean enabled) {
    public enum Kind { REPLAY, PREVIOUS, TRIGGER_FILTER, STATUS_FILTER, CLEAR_FILTERS,
        REFRESH, PAGE, HELP, CLOSE, NEXT, EMPTY }

    public static ReplayBrowserSlot replay(ReplayMetadata replay) {
        return new ReplayBrowserSlot(Kind.REPLAY, Optional.of(replay), true);
    }

    public static ReplayBrowserSlot control(Kind kind, boolean enabled) {
        return new ReplayBrowserSlot(kind, Optional.empty(), enabled);
    }

    /**
     * Empty slots are EMPTY controls that are always disabled, so clicks on them resolve to
     * nothing.
     */
    public static ReplayBrowserSlot empty() {
        return control(Kind.EMPTY, false);
    }
}
