// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI value) {
        api = value;
    }
}
