// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.manager.server;

public final class ServerManager {
    public ServerVersion getVersion() {
        return ServerVersion.V_1_21_4;
    }
}
