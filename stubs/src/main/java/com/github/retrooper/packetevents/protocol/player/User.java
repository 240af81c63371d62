// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public final class User {
    private final UserProfile profile;
    private final ClientVersion clientVersion;

    public User(UserProfile profile, ClientVersion clientVersion) {
        this.profile = profile;
        this.clientVersion = clientVersion;
    }

    public UUID getUUID() {
        return profile.getUUID();
    }

    public UserProfile getProfile() {
        return profile;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }
}
