/*
 * Maps a lifecycle event to the StopReason constant of the same name; valueOf throws when none
 * exists.
 */
package com.elralio.replay;

public final class ReplayLifecyclePolicy {
    private ReplayLifecyclePolicy() {
    }

    public static StopReason stopReason(LifecycleEvent event) {
        return StopReason.valueOf(event.name());
    }
}
