/*
 * Turns recorded actor metadata into a protocol pose and an entity flag byte, falling back to
 * standing and not burning when values are missing or unreadable.
 */
package com.elralio.replay;

import com.elralio.recording.ActorMetadata;
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import java.util.Locale;

public record ReplayEntityPresentation(EntityPose pose, byte flags) {
    public static ReplayEntityPresentation from(ActorMetadata metadata) {
        String pose = metadata.values().getOrDefault("pose", "STANDING");
        int fireTicks;
        try {
            // A non-numeric fire-ticks value is treated as not burning.
            fireTicks = Integer.parseInt(metadata.values().getOrDefault("fire-ticks", "0"));
        } catch (NumberFormatException ignored) {
            fireTicks = 0;
        }
        return from(pose, fireTicks);
    }

    public static ReplayEntityPresentation from(String recordedPose, int fireTicks) {
        EntityPose pose = pose(recordedPose);
        int flags = 0;
        // Bits are 0x01 for positive fire ticks, 0x02 for CROUCHING, 0x10 for SWIMMING and 0x80
        // for FALL_FLYING; a crouching actor with 20 fire ticks gives 0x03.
        if (fireTicks > 0) flags |= 0x01;
        if (pose == EntityPose.CROUCHING) flags |= 0x02;
        if (pose == EntityPose.SWIMMING) flags |= 0x10;
        if (pose == EntityPose.FALL_FLYING) flags |= 0x80;
        return new ReplayEntityPresentation(pose, (byte) flags);
    }

    private static EntityPose pose(String value) {
        if (value == null) return EntityPose.STANDING;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        // A recorded SNEAKING pose is mapped onto the CROUCHING constant; any name that matches no
        // constant falls back to STANDING.
        if (normalized.equals("SNEAKING")) normalized = "CROUCHING";
        try {
            return EntityPose.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return EntityPose.STANDING;
        }
    }
}
