/*
 * Stateless helpers that combine a pre-trigger snapshot with a later snapshot of the same buffers
 * into one deduplicated, ordered collection. Frames are keyed by player and tick, and world times
 * by world key and tick. From the later snapshot, only entries after the trigger tick are added.
 * On any key clash the pre-trigger entry wins.
 */
package com.elralio.capture;

import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayProfile;
import com.elralio.recording.WorldTimeFrame;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FrameMerger {
    /**
     * Orders by tick first, then by player id to break ties within the same tick.
     */
    private static final Comparator<PlayerFrame> FRAME_ORDER = Comparator
            .comparingLong(PlayerFrame::tick)
            .thenComparing(PlayerFrame::playerId);

    private FrameMerger() {
    }

    public static List<PlayerFrame> merge(
            List<PlayerFrame> preTriggerFrames,
            List<PlayerFrame> currentFrames,
            long triggerTick) {
        var unique = new LinkedHashMap<FrameKey, PlayerFrame>();
        // Every pre-trigger frame is kept. A later duplicate key within this list replaces the
        // earlier one.
        preTriggerFrames.forEach(frame -> unique.put(new FrameKey(frame.playerId(), frame.tick()), frame));
        // Example with trigger 100: pre holds A@99 and A@100, current holds A@100 and A@101.
        // Current's A@100 is filtered out, and A@101 is added, giving A@99, A@100 (pre's copy),
        // A@101.
        currentFrames.stream()
                .filter(frame -> frame.tick() > triggerTick)
                .forEach(frame -> unique.putIfAbsent(new FrameKey(frame.playerId(), frame.tick()), frame));
        // The map deduplicates, and this sort sets the final order.
        return unique.values().stream().sorted(FRAME_ORDER).toList();
    }

    public static Map<UUID, ReplayProfile> mergeProfiles(
            Map<UUID, ReplayProfile> before,
            Map<UUID, ReplayProfile> current) {
        var merged = new LinkedHashMap<>(before);
        // For the same player id, the later profile replaces the earlier one.
        merged.putAll(current);
        // Map.copyOf returns an unmodifiable map with unspecified iteration order, and it rejects
        // null keys or values.
        return Map.copyOf(merged);
    }

    public static List<WorldTimeFrame> mergeWorldTimes(
            List<WorldTimeFrame> before,
            List<WorldTimeFrame> current,
            long triggerTick) {
        var unique = new LinkedHashMap<WorldTimeKey, WorldTimeFrame>();
        // Same rule as merge: earlier entries all stay, later ones add only ticks past the
        // trigger, and the earlier entry wins on a clash.
        before.forEach(value -> unique.put(new WorldTimeKey(value.worldKey(), value.tick()), value));
        current.stream()
                .filter(value -> value.tick() > triggerTick)
                .forEach(value -> unique.putIfAbsent(new WorldTimeKey(value.worldKey(), value.tick()), value));
        return unique.values().stream()
                .sorted(Comparator.comparingLong(WorldTimeFrame::tick).thenComparing(WorldTimeFrame::worldKey))
                .toList();
    }

    /**
     * Record equality over player id and tick is what makes two frames count as duplicates.
     */
    private record FrameKey(UUID playerId, long tick) {
    }

    private record WorldTimeKey(String worldKey, long tick) {
    }
}
