/*
 * Turns a recorded entity type string into a packetevents EntityType after trimming and
 * lowercasing it, so that null or blank input yields an empty result.
 */
package com.elralio.replay.packet;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;

import java.util.Locale;
import java.util.Optional;

public final class ReplayEntityTypeResolver
{
    private ReplayEntityTypeResolver()
    {
    }

    public static Optional<String> normalizedName(String namespacedType)
    {
        if(namespacedType==null||namespacedType.isBlank())
        {
            return Optional.empty();
        }
        // Example: " minecraft:Zombie " becomes "minecraft:zombie".
        return Optional.of(namespacedType.trim().toLowerCase(Locale.ROOT));
    }

    public static Optional<EntityType> resolve(String namespacedType)
    {
        // If getByName yields null, Optional.map makes the result empty.
        return normalizedName(namespacedType).map(EntityTypes::getByName);
    }
}
