// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Arrays;

public record WrapperPlayServerDestroyEntities(int[] entityIds) implements PacketWrapper<WrapperPlayServerDestroyEntities> {
    @Override
    public String toString() {
        return "WrapperPlayServerDestroyEntities[entityIds=" + Arrays.toString(entityIds) + "]";
    }
}
