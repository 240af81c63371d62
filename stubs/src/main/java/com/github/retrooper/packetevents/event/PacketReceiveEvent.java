// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

public final class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(User user, String packetName) {
        super(user, packetName);
    }
}
