// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("byte");
    public static final EntityDataType<EntityPose> ENTITY_POSE = new EntityDataType<>("entity_pose");

    private EntityDataTypes() {
    }
}
