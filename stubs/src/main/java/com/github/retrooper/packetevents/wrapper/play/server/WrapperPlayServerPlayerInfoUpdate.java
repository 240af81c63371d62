// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.EnumSet;
import java.util.List;

import net.kyori.adventure.text.Component;

public record WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries)
        implements PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, PlayerInfo entry) {
        this(actions, List.of(entry));
    }

    public enum Action {
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME
    }

    /** chatSession is the signed-chat session, which replayed players never have. */
    public record PlayerInfo(UserProfile gameProfile, boolean listed, int latency, GameMode gameMode,
            Component displayName, Object chatSession) {
    }
}
