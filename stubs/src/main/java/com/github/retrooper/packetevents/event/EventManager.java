// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands packet events to the registered listeners, lowest priority first and MONITOR last. */
public final class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketListenerCommon::getPriority));
        return listener;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerCommon listener : listeners) {
            if (!(listener instanceof PacketListenerAbstract handler)) continue;
            if (event instanceof PacketReceiveEvent received) handler.onPacketReceive(received);
            else if (event instanceof PacketSendEvent sent) handler.onPacketSend(sent);
        }
    }
}
