/*
 * Per-tick snapshot of one replay actor, keyed by a positive actorId, carrying identity, world,
 * position, rotation, equipment, visibility and metadata.
 */
package com.elralio.recording;

import java.util.Objects;
import java.util.UUID;

public record ActorFrame(
    long tick,
    int actorId,
    UUID profileId,
    String name,
    String kind,
    String worldKey,
    Vec3 position,
    Rotation rotation,
    EquipmentSnapshot equipment,
    boolean visible,
    ActorMetadata metadata) {

  public ActorFrame {
    // Tick 0 is valid but actorId 0 is not. profileId is the only reference component left
    // unchecked, so it may be null.
    if (tick < 0 || actorId <= 0) {
      throw new IllegalArgumentException("tick must be non-negative and actorId must be positive");
    }
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(worldKey, "worldKey");
    Objects.requireNonNull(position, "position");
    Objects.requireNonNull(rotation, "rotation");
    Objects.requireNonNull(equipment, "equipment");
    Objects.requireNonNull(metadata, "metadata");
  }

  public ActorFrame(
      long tick,
      int actorId,
      UUID profileId,
      String name,
      String kind,
      String worldKey,
      Vec3 position,
      Rotation rotation,
      EquipmentSnapshot equipment,
      boolean visible) {
    // Shorter form for actors without metadata; it uses the shared ActorMetadata.EMPTY.
    this(
        tick,
        actorId,
        profileId,
        name,
        kind,
        worldKey,
        position,
        rotation,
        equipment,
        visible,
        ActorMetadata.EMPTY);
  }
}
