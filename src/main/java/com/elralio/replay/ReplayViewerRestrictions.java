/*
 * Lets a replay viewer only fly and use replay controls; every other action is denied.
 */
package com.elralio.replay;

import java.util.EnumSet;
import java.util.Set;

public final class ReplayViewerRestrictions {
    private static final Set<ReplayViewerAction> ALLOWED = EnumSet.of(
            ReplayViewerAction.FLY,
            ReplayViewerAction.USE_CONTROL
    );

    private ReplayViewerRestrictions() {
    }

    public static boolean allowed(ReplayViewerAction action) {
        // EnumSet.contains returns false for null, so a null action is denied.
        return ALLOWED.contains(action);
    }
}
