// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public record WrapperPlayServerEntityAnimation(int entityId, EntityAnimationType type)
        implements PacketWrapper<WrapperPlayServerEntityAnimation> {
    public enum EntityAnimationType {
        SWING_MAIN_ARM, HURT
    }
}
