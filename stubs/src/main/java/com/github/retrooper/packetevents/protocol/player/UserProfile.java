// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.protocol.player;

import java.util.List;
import java.util.UUID;

public record UserProfile(UUID uuid, String name, List<TextureProperty> textureProperties) {
    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<TextureProperty> getTextureProperties() {
        return textureProperties;
    }
}
