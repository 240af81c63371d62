/*
 * Immutable slot-to-item string map; empty() gives a snapshot with no slots.
 */
package com.elralio.recording;

import java.util.Map;

public record EquipmentSnapshot(Map<String, String> slots) {

  public EquipmentSnapshot {
    slots = Map.copyOf(slots);
  }

  public static EquipmentSnapshot empty() {
    return new EquipmentSnapshot(Map.of());
  }
}
