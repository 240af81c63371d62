// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

/** A packet between one user's client and the server, known by its type name and id. */
public abstract class ProtocolPacketEvent {
    private final User user;
    private final String packetName;

    protected ProtocolPacketEvent(User user, String packetName) {
        this.user = user;
        this.packetName = packetName;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return () -> packetName;
    }

    /** Ids here are fixed per name within 0-127, which is all the stand-in needs of them. */
    public int getPacketId() {
        return packetName.hashCode() & 0x7F;
    }
}
