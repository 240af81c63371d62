/*
 * Builds ReplayProfile snapshots from live entities. A player gets kind PLAYER, the
 * minecraft:player type and a plain-text display name, plus a signed skin texture from the
 * PacketEvents user profile when one is found. Any other living entity gets kind MOB, its registry
 * type key and a metadata entry for custom-name visibility.
 */
package com.elralio.recording;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class PaperProfileSnapshotProvider implements ProfileSnapshotProvider {

  @Override
  public ReplayProfile player(Player player) {
    Optional<SkinProperty> skin = Optional.empty();
    try {
      User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
      if (user != null && user.getProfile() != null) {
        // Takes the first textures property with a non-blank value and signature; unsigned or
        // empty properties are skipped, which leaves the Optional empty.
        skin =
            user.getProfile().getTextureProperties().stream()
                .filter(property -> "textures".equals(property.getName()))
                .filter(property -> property.getValue() != null && !property.getValue().isBlank())
                .filter(
                    property -> property.getSignature() != null && !property.getSignature().isBlank())
                .findFirst()
                .map(PaperProfileSnapshotProvider::skin);
      }
    } catch (RuntimeException ignored) {
      // Skin data is optional; the profile is recorded without it.
    }
    // Formatting is dropped: the display name is stored as plain text.
    String displayName =
        PlainTextComponentSerializer.plainText().serialize(player.displayName());
    return new ReplayProfile(
        player.getUniqueId(),
        "PLAYER",
        player.getName(),
        displayName,
        "minecraft:player",
        skin,
        Map.of());
  }

  @Override
  public ReplayProfile living(LivingEntity entity) {
    String type = entity.getType().getKey().toString();
    // Uses the custom name as plain text when one is set, and the entity's own name otherwise.
    String displayName =
        entity.customName() == null
            ? entity.getName()
            : PlainTextComponentSerializer.plainText().serialize(entity.customName());
    return new ReplayProfile(
        entity.getUniqueId(),
        "MOB",
        entity.getName(),
        displayName,
        type,
        Optional.empty(),
        Map.of("custom-name-visible", Boolean.toString(entity.isCustomNameVisible())));
  }

  /**
   * Copies value and signature into the recording's SkinProperty type.
   */
  private static SkinProperty skin(TextureProperty property) {
    return new SkinProperty(property.getValue(), property.getSignature());
  }
}
