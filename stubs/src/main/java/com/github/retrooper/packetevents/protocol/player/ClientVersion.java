// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion {
    V_1_19_3(761), V_1_21_4(769);

    private final int protocolVersion;

    ClientVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isNewerThanOrEquals(ClientVersion other) {
        return protocolVersion >= other.protocolVersion;
    }
}
