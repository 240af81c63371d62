/*
 * Gathers one player's events and packets between two sampling ticks and hands them over as a
 * TickEvidenceSnapshot. recordEvent and recordPacket append pending entries that share one
 * sequence counter, so their order numbers show how events and packets interleaved. freeze stamps
 * all pending entries with the given tick, builds the snapshot and resets every counter and list.
 * All public methods synchronize on the collector.
 */
package com.elralio.recording;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TickEvidenceCollector {
    /**
     * Packet field names removed unless chat content is saved; they are matched ignoring case.
     */
    private static final Set<String> CHAT_FIELDS = Set.of(
            "message",
            "signature",
            "signed_body",
            "unsigned_body"
    );

    private final int packetLimit;
    private final boolean saveChatContent;
    private final List<PendingEvent> events = new ArrayList<>();
    private final List<PendingPacket> packets = new ArrayList<>();
    /**
     * Next order number, shared by events and packets and reset to zero by freeze.
     */
    private int sequence;
    /**
     * Counts every packet offered since the last freeze, whether it was kept or not.
     */
    private int observedPackets;

    public TickEvidenceCollector(int packetLimit, boolean saveChatContent) {
        if (packetLimit <= 0) {
            throw new IllegalArgumentException("packetLimit must be greater than zero");
        }
        this.packetLimit = packetLimit;
        this.saveChatContent = saveChatContent;
    }

    public synchronized void recordEvent(
            int actorId,
            ReplayEventType type,
            Map<String, String> details
    ) {
        // details is copied so later changes by the caller don't show up in the evidence.
        events.add(new PendingEvent(sequence++, actorId, type, Map.copyOf(details)));
    }

    public synchronized void recordPacket(
            UUID playerId,
            PacketDirection direction,
            String packetName,
            Map<String, String> fields
    ) {
        // The order is taken before the limit check, so dropped packets still leave gaps in the
        // numbering.
        int order = sequence++;
        observedPackets++;
        // For example, with a limit of 64 and 100 packets in one window, only the first 64 are
        // kept.
        if (packets.size() >= packetLimit) {
            return;
        }
        packets.add(
                new PendingPacket(
                        order,
                        playerId,
                        direction,
                        packetName,
                        redact(fields)
                ));
    }

    public synchronized TickEvidenceSnapshot freeze(long tick) {
        if (tick < 0) {
            throw new IllegalArgumentException("tick must be non-negative");
        }
        List<ReplayEvent> frozenEvents = events.stream()
                .map(event -> new ReplayEvent(tick, event.order(), event.actorId(), event.type(), event.details()))
                .toList();
        List<PacketEvidence> frozenPackets = packets.stream()
                .map(packet -> new PacketEvidence(
                        tick,
                        packet.order(),
                        packet.playerId(),
                        packet.direction(),
                        packet.packetName(),
                        packet.fields(),
                        1,
                        0))
                .toList();
        // Continuing the example, 100 observed minus 64 kept gives 36 dropped.
        int dropped = observedPackets - frozenPackets.size();
        TickEvidenceSnapshot snapshot = new TickEvidenceSnapshot(
                tick,
                frozenEvents,
                frozenPackets,
                observedPackets,
                dropped
        );
        // Clearing after the snapshot is built means the next window starts empty, with order 0.
        events.clear();
        packets.clear();
        sequence = 0;
        observedPackets = 0;
        return snapshot;
    }

    private Map<String, String> redact(Map<String, String> fields) {
        // When chat content is saved, the fields are only copied.
        if (saveChatContent) {
            return Map.copyOf(fields);
        }
        Map<String, String> safe = new HashMap<>();
        fields.forEach((key, value) -> {
            // Lower-casing means keys such as "Message" or "SIGNATURE" are removed as well.
            if (!CHAT_FIELDS.contains(key.toLowerCase(Locale.ROOT))) {
                safe.put(key, value);
            }
        });
        return Map.copyOf(safe);
    }

    private record PendingEvent(
            int order,
            int actorId,
            ReplayEventType type,
            Map<String, String> details
    ) {}

    private record PendingPacket(
            int order,
            UUID playerId,
            PacketDirection direction,
            String packetName,
            Map<String, String> fields
    ) {}
}
