// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

import net.kyori.adventure.text.Component;

/** The tab-list packet of clients before 1.19.3. */
public record WrapperPlayServerPlayerInfo(Action action, List<PlayerData> playerDataList)
        implements PacketWrapper<WrapperPlayServerPlayerInfo> {
    public WrapperPlayServerPlayerInfo(Action action, PlayerData data) {
        this(action, List.of(data));
    }

    public enum Action {
        ADD_PLAYER, REMOVE_PLAYER
    }

    public record PlayerData(Component displayName, UserProfile userProfile, GameMode gameMode, int ping) {
    }
}
