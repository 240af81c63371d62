/*
 * Validated record of one observed packet for a player, with its direction, name, string fields
 * and counters. The constructor rejects a negative tick, order or count, more drops than
 * observations, a null player or direction, or a blank name. It also copies the fields map.
 */
package com.elralio.recording;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record PacketEvidence(
    long tick,
    int order,
    UUID playerId,
    PacketDirection direction,
    String packetName,
    Map<String, String> fields,
    int observedCount,
    int droppedCount) {

  public PacketEvidence {
    if (tick < 0
        || order < 0
        || observedCount < 0
        || droppedCount < 0
        || droppedCount > observedCount) {
      throw new IllegalArgumentException("Invalid packet evidence counters or ordering");
    }
    Objects.requireNonNull(playerId, "playerId");
    Objects.requireNonNull(direction, "direction");
    if (packetName == null || packetName.isBlank()) {
      throw new IllegalArgumentException("packetName must not be blank");
    }
    fields = Map.copyOf(fields);
  }
}
