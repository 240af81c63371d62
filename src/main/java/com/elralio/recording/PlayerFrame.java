/*
 * Per-tick snapshot of one player's state: world, position, rotation, velocity, pose, equipment,
 * selected slot and stats such as health, food, ping, tps and fire ticks. Accessors such as x()
 * and yaw() read through to the nested Vec3 and Rotation, so callers can work with flat
 * coordinates.
 */
package com.elralio.recording;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record PlayerFrame(
    long tick,
    UUID playerId,
    String worldKey,
    Vec3 position,
    Rotation rotation,
    Vec3 velocity,
    String pose,
    boolean onGround,
    EquipmentSnapshot equipment,
    int selectedSlot,
    double health,
    int foodLevel,
    int ping,
    double tps,
    int fireTicks) {

  public PlayerFrame {
    if (tick < 0) {
      throw new IllegalArgumentException("tick must be non-negative");
    }
    Objects.requireNonNull(playerId, "playerId");
    Objects.requireNonNull(worldKey, "worldKey");
    Objects.requireNonNull(position, "position");
    Objects.requireNonNull(rotation, "rotation");
    Objects.requireNonNull(velocity, "velocity");
    Objects.requireNonNull(pose, "pose");
    Objects.requireNonNull(equipment, "equipment");
    // The selected slot must be 0 to 8, and health, food, ping, tps and fire ticks must be
    // non-negative. Position, rotation and velocity values are not range-checked.
    if (selectedSlot < 0
        || selectedSlot > 8
        || health < 0
        || foodLevel < 0
        || ping < 0
        || tps < 0
        || fireTicks < 0) {
      throw new IllegalArgumentException("Invalid player frame values");
    }
  }

  public PlayerFrame(
      long tick,
      UUID playerId,
      String worldKey,
      Vec3 position,
      Rotation rotation,
      Vec3 velocity,
      String pose,
      boolean onGround,
      EquipmentSnapshot equipment,
      int selectedSlot,
      double health,
      int foodLevel,
      int ping,
      double tps) {
    // Form without fire ticks, which sets them to 0.
    this(
        tick,
        playerId,
        worldKey,
        position,
        rotation,
        velocity,
        pose,
        onGround,
        equipment,
        selectedSlot,
        health,
        foodLevel,
        ping,
        tps,
        0);
  }

  public PlayerFrame(
      long tick,
      UUID playerId,
      String world,
      double x,
      double y,
      double z,
      float yaw,
      float pitch,
      double velocityX,
      double velocityY,
      double velocityZ,
      double health,
      int foodLevel) {
    // The flat-coordinate form fills the rest with fixed values: yaw is passed twice to Rotation,
    // pose STANDING, on ground, no equipment, slot 0, ping 0, tps 20.0 and fire ticks 0. For
    // example, yaw 90 and pitch 0 yield Rotation(90, 0, 90).
    this(
        tick,
        playerId,
        world,
        new Vec3(x, y, z),
        new Rotation(yaw, pitch, yaw),
        new Vec3(velocityX, velocityY, velocityZ),
        "STANDING",
        true,
        new EquipmentSnapshot(Map.of()),
        0,
        health,
        foodLevel,
        0,
        20.0,
        0);
  }

  /**
   * world() returns worldKey under the name the flat-coordinate API uses.
   */
  public String world() {
    return worldKey;
  }

  public double x() {
    return position.x();
  }

  public double y() {
    return position.y();
  }

  public double z() {
    return position.z();
  }

  public float yaw() {
    return rotation.yaw();
  }

  public float pitch() {
    return rotation.pitch();
  }

  public double velocityX() {
    return velocity.x();
  }

  public double velocityY() {
    return velocity.y();
  }

  public double velocityZ() {
    return velocity.z();
  }
}
