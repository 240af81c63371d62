// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public record WrapperPlayServerEntityHeadLook(int entityId, float headYaw)
        implements PacketWrapper<WrapperPlayServerEntityHeadLook> {
}
