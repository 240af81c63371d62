// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.UUID;

/** The player spawn packet of servers before 1.20.2. */
public record WrapperPlayServerSpawnPlayer(int entityId, UUID uuid, Vector3d position, float yaw, float pitch,
        List<EntityData> entityMetadata) implements PacketWrapper<WrapperPlayServerSpawnPlayer> {
}
