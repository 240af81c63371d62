// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract extends PacketListenerCommon {
    protected PacketListenerAbstract(PacketListenerPriority priority) {
        super(priority);
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
