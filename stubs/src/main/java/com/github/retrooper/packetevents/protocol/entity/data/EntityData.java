// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.protocol.entity.data;

/** One entry of an entity's metadata: its index, type and value. */
public record EntityData(int index, EntityDataType<?> type, Object value) {
}
