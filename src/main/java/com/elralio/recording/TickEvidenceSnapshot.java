/*
 * Holds the frozen evidence of one tick: events, kept packets and packet counts. The constructor
 * rejects a negative tick or count and more dropped than observed packets, and keeps immutable
 * copies of both lists.
 */
package com.elralio.recording;

import java.util.List;

public record TickEvidenceSnapshot(
        long tick,
        List<ReplayEvent> events,
        List<PacketEvidence> packets,
        int observedPackets,
        int droppedPackets
) {
    public TickEvidenceSnapshot(
            long tick,
            List<ReplayEvent> events,
            List<PacketEvidence> packets,
            int observedPackets,
            int droppedPackets
    ) {
        if (tick < 0 || observedPackets < 0 || droppedPackets < 0
                || droppedPackets > observedPackets) {
            throw new IllegalArgumentException("Invalid tick evidence snapshot");
        }
        this.tick = tick;
        this.events = List.copyOf(events);
        this.packets = List.copyOf(packets);
        this.observedPackets = observedPackets;
        this.droppedPackets = droppedPackets;
    }
}
