/*
 * Hides every live entity from a replay viewer except the viewer's own.
 */
package com.elralio.replay;

import java.util.UUID;

public final class ReplayIsolationPolicy {
    private ReplayIsolationPolicy() {
    }

    public static boolean shouldHide(UUID viewer, UUID liveEntity) {
        return !viewer.equals(liveEntity);
    }
}
