/*
 * Turns a recorded BLOCK_CHANGE event into a before/after block transition by reading its string
 * details map. blockChange keeps only the resulting material. A wrong event type, a missing or
 * blank field, an unparsable coordinate or an action other than break or place yields an empty
 * Optional instead of an exception.
 */
package com.elralio.replay;

import com.elralio.recording.ReplayEvent;
import com.elralio.recording.ReplayEventType;

import java.util.Map;
import java.util.Optional;

public final class ReplayVisualEffect {

    private ReplayVisualEffect() {
    }

    public static Optional<BlockChange> blockChange(ReplayEvent event) {
        return blockTransition(event).map(change -> new BlockChange(
                change.world(),
                change.x(),
                change.y(),
                change.z(),
                change.afterMaterial()));
    }

    public static Optional<BlockTransition> blockTransition(final ReplayEvent event) {
        if (event.type() != ReplayEventType.BLOCK_CHANGE) {
            return Optional.empty();
        }
        Map<String, String> details = event.details();
        try {
            String world = require(details, "world");
            int x = Integer.parseInt(require(details, "x"));
            int y = Integer.parseInt(require(details, "y"));
            int z = Integer.parseInt(require(details, "z"));
            String action = require(details, "action");
            String block = require(details, "block");
            final String before;
            final String after;
            // Without explicit before/after, a break goes from the block to air and a place from
            // air to the block; placing stone thus yields air to stone.
            if ("break".equalsIgnoreCase(action)) {
                before = details.getOrDefault("before", block);
                after = details.getOrDefault("after", "minecraft:air");
            } else if ("place".equalsIgnoreCase(action)) {
                before = details.getOrDefault("before", "minecraft:air");
                after = details.getOrDefault("after", block);
            } else {
                return Optional.empty();
            }
            // Explicit before or after values bypass require, so their blankness is checked here.
            if (before.isBlank() || after.isBlank()) {
                return Optional.empty();
            }
            return Optional.of(new BlockTransition(world, x, y, z, before, after));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Null and blank count alike as missing, thrown so one catch covers every field.
     */
    private static String require(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing " + key);
        }
        return value;
    }

    public record BlockChange(String world, int x, int y, int z, String material) {
    }

    public record BlockTransition(String world, int x, int y, int z, String beforeMaterial, String afterMaterial) {
    }
}
