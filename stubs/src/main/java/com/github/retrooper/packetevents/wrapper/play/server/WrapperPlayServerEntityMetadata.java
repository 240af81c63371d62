// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public record WrapperPlayServerEntityMetadata(int entityId, List<EntityData> entityMetadata)
        implements PacketWrapper<WrapperPlayServerEntityMetadata> {
}
