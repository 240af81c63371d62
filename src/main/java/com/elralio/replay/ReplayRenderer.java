/*
 * Draws replay snapshots for one viewer: optional setup per replay, then rendering from a previous
 * snapshot to the current one, then clearing.
 */
package com.elralio.replay;

import com.elralio.storage.ReplayData;

import java.util.UUID;

public interface ReplayRenderer {
    default void prepare(UUID viewer, ReplayData replay) {
    }

    void render(UUID viewer, PlaybackSnapshot previous, PlaybackSnapshot current);

    void clear(UUID viewer);
}
