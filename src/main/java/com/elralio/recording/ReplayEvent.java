/*
 * Holds one recorded action at a tick, placed within that tick by order and tied to an actor id.
 * The constructor rejects a negative tick or order and an actor id below 1, and stores an
 * immutable copy of details.
 */
package com.elralio.recording;

import java.util.Map;
import java.util.Objects;

public record ReplayEvent(
        long tick,
        int order,
        int actorId,
        ReplayEventType type,
        Map<String, String> details
) {
    public ReplayEvent(
            long tick,
            int order,
            int actorId,
            ReplayEventType type,
            Map<String, String> details
    ) {
        if (tick < 0 || order < 0 || actorId <= 0) {
            throw new IllegalArgumentException("tick/order must be non-negative and actorId must be positive");
        }
        this.tick = tick;
        this.order = order;
        this.actorId = actorId;
        this.type = Objects.requireNonNull(type, "type");
        this.details = Map.copyOf(details);
    }
}
