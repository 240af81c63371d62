// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.protocol.entity.type;

/** An entity type by its namespaced key, such as minecraft:zombie. */
public record EntityType(String name) {
}
