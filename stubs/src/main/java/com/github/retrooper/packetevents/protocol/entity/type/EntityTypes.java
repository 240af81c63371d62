// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.protocol.entity.type;

import java.util.Arrays;

public final class EntityTypes {
    public static final EntityType PLAYER = new EntityType("minecraft:player");

    private EntityTypes() {
    }

    /** "minecraft:zombie" or "zombie"; null for a type the stand-in server does not know. */
    public static EntityType getByName(String name) {
        String key = name.contains(":") ? name : "minecraft:" + name;
        return Arrays.stream(org.bukkit.entity.EntityType.values())
                .filter(type -> type.getKey().toString().equals(key))
                .findFirst().map(type -> new EntityType(key)).orElse(null);
    }
}
