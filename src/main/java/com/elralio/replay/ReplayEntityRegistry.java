/*
 * Hands out per-viewer client entity ids for replay actors, keyed by viewer and actor key, and
 * takes them back when actors disappear or the viewer leaves. Every method synchronizes on the
 * registry, so the nested maps are only touched under its lock.
 */
package com.elralio.replay;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReplayEntityRegistry {
    /**
     * Ids count down from 1,500,000,000, are shared across all viewers and are never handed out
     * twice.
     */
    private final AtomicInteger nextId = new AtomicInteger(1_500_000_000);
    private final Map<UUID, Map<String, Integer>> byViewer = new HashMap<>();

    public synchronized int entityId(UUID viewer, String actorKey) {
        return byViewer.computeIfAbsent(viewer, ignored -> new HashMap<>())
                .computeIfAbsent(actorKey, ignored -> nextId.getAndDecrement());
    }

    public synchronized boolean contains(UUID viewer, String actorKey) {
        Map<String, Integer> entities = byViewer.get(viewer);
        return entities != null && entities.containsKey(actorKey);
    }

    public synchronized int[] release(UUID viewer) {
        Map<String, Integer> removed = byViewer.remove(viewer);
        // Returns the released ids so the caller can remove those entities; empty when the viewer
        // held none.
        return removed == null ? new int[0] : removed.values().stream().mapToInt(Integer::intValue).toArray();
    }

    public synchronized Map<String, Integer> removeMissing(UUID viewer, Set<String> activeKeys) {
        Map<String, Integer> values = byViewer.get(viewer);
        if (values == null) return Map.of();
        Map<String, Integer> removed = new HashMap<>();
        values.entrySet().removeIf(entry -> {
            if (activeKeys.contains(entry.getKey())) return false;
            removed.put(entry.getKey(), entry.getValue());
            return true;
        });
        // Empty per-viewer maps are removed so later lookups treat the viewer as unknown.
        if (values.isEmpty()) byViewer.remove(viewer);
        return Map.copyOf(removed);
    }
}
