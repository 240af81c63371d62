/*
 * Viewer-side playback operations: capture a viewer's state, enter a snapshot, restore the state.
 * whenReady runs its action at once by default; progress and focus hooks do nothing by default.
 */
package com.elralio.replay;

import java.util.UUID;

public interface ViewerGateway {
    ViewerState capture(UUID viewer);

    void enter(UUID viewer, final PlaybackSnapshot snapshot);

    default void whenReady(UUID viewer, Runnable action) {
        action.run();
    }

    default void updateProgress(UUID viewer, final ReplayProgress progress) {
    }

    default void clearProgress(UUID viewer) {
    }

    default void focusTarget(UUID viewer, final PlaybackSnapshot snapshot) {
    }

    void restore(final UUID viewer, final ViewerState state);
}
