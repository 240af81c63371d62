// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import java.util.UUID;

public record WrapperPlayServerPlayerInfoRemove(List<UUID> profileIds)
        implements PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
}
