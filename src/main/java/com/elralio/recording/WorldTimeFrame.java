/*
 * Holds a world's time at a given tick; tick must be non-negative and time is wrapped into 0 to
 * 23999 by floorMod, so 24500 becomes 500 and -1 becomes 23999.
 */
package com.elralio.recording;

import java.util.Objects;

public record WorldTimeFrame(long tick, String worldKey, long time, boolean relative) {
    public WorldTimeFrame {
        if (tick < 0) {
            throw new IllegalArgumentException("tick must be non-negative");
        }
        Objects.requireNonNull(worldKey, "worldKey");
        time = Math.floorMod(time, 24000L);
    }
}
