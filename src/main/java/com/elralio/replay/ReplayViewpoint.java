/*
 * Computes a camera position for replaying a recorded player frame. behind sets it a fixed
 * distance back along the frame's yaw and raised above it. safeBehind tests that spot with a
 * caller-supplied passability check, falling back to the player's position or the nearest
 * two-block-high open space.
 */
package com.elralio.replay;

import com.elralio.recording.PlayerFrame;

public record ReplayViewpoint(double x, double y, double z, float yaw, float pitch) {
    private static final double DISTANCE_BEHIND = 4.5D;
    private static final double HEIGHT_ABOVE = 2.5D;

    public static ReplayViewpoint behind(PlayerFrame frame) {
        final double yawRadians = Math.toRadians(frame.yaw());
        // With yaw 0 the sine is 0 and the cosine 1, so x stays and z drops by 4.5; yaw 90 instead
        // adds 4.5 to x.
        final double x = frame.x() + Math.sin(yawRadians) * DISTANCE_BEHIND;
        final double z = frame.z() - Math.cos(yawRadians) * DISTANCE_BEHIND;
        // atan2(2.5, 4.5) gives about 29 degrees, the same angle for every frame.
        final float pitch = (float) Math.toDegrees(Math.atan2(HEIGHT_ABOVE, DISTANCE_BEHIND));
        return new ReplayViewpoint(x, frame.y() + HEIGHT_ABOVE, z, frame.yaw(), pitch);
    }

    public static ReplayViewpoint safeBehind(PlayerFrame frame, final BlockPassability passability) {
        ReplayViewpoint ideal = behind(frame);
        if (clear(ideal.x, ideal.y, ideal.z, passability)) {
            return ideal;
        }
        // A blocked ideal spot is replaced first by the player's own position, still with the
        // behind-camera's yaw and pitch.
        if (clear(frame.x(), frame.y(), frame.z(), passability)) {
            return new ReplayViewpoint(frame.x(), frame.y(), frame.z(), ideal.yaw(), ideal.pitch());
        }

        int originX = floor(ideal.x());
        int originY = floor(ideal.y());
        int originZ = floor(ideal.z());
        // Walks cube shells of radius 1 to 8 around the ideal block; the first open cell in y, x,
        // z loop order wins, so lower cells come first within a shell.
        for (int distance = 1; distance <= 8; distance++) {
            for (int yOffset = -distance; yOffset <= distance; yOffset++) {
                for (int xOffset = -distance; xOffset <= distance; xOffset++) {
                    for (int zOffset = -distance; zOffset <= distance; zOffset++) {
                        // Keeps only the shell's surface, since smaller radii already covered the
                        // inside; radius 2 checks 125 - 27 = 98 cells.
                        if (Math.max(Math.max(Math.abs(xOffset), Math.abs(yOffset)), Math.abs(zOffset)) != distance) {
                            continue;
                        }
                        int x = originX + xOffset;
                        int y = originY + yOffset;
                        int z = originZ + zOffset;
                        if (passability.isPassable(x, y, z) && passability.isPassable(x, y + 1, z)) {
                            // Centred horizontally on the found block, with y left at its lower
                            // face.
                            return new ReplayViewpoint(x + 0.5D, y, z + 0.5D, ideal.yaw(), ideal.pitch());
                        }
                    }
                }
            }
        }
        // Nothing open within 8 blocks, so the player's position is used even though it failed the
        // clear test.
        return new ReplayViewpoint(frame.x(), frame.y(), frame.z(), ideal.yaw(), ideal.pitch());
    }

    /**
     * Clear means the containing block and the one above are both passable, the same rule the
     * shell search applies.
     */
    private static boolean clear(double x, double y, double z, BlockPassability passability) {
        int blockX = floor(x);
        int blockY = floor(y);
        int blockZ = floor(z);
        return passability.isPassable(blockX, blockY, blockZ)
                && passability.isPassable(blockX, blockY + 1, blockZ);
    }

    /**
     * Flooring before the cast sends negatives downward, so -0.5 maps to block -1, not 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    @FunctionalInterface
    public interface BlockPassability {
        boolean isPassable(int x, int y, int z);
    }
}
