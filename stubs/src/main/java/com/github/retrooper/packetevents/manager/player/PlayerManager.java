// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/** Users are the stand-in server's players, each on a 1.21.4 client; it keeps what each client received. */
public final class PlayerManager {
    private final EventManager events;
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final Map<UUID, List<PacketWrapper<?>>> received = new ConcurrentHashMap<>();

    public PlayerManager(EventManager events) {
        this.events = events;
    }

    public User getUser(Object player) {
        Player bukkit = (Player) player;
        return users.computeIfAbsent(bukkit.getUniqueId(),
                id -> new User(new UserProfile(id, bukkit.getName(), List.of()), ClientVersion.V_1_21_4));
    }

    public ClientVersion getClientVersion(Object player) {
        return getUser(player).getClientVersion();
    }

    public void sendPacket(Object player, PacketWrapper<?> packet) {
        User user = getUser(player);
        events.callEvent(new PacketSendEvent(user, packet.packetName()));
        received(user.getUUID()).add(packet);
    }

    /** Stand-in: the client of this player sent a packet of the named type. */
    public void receive(Object player, String packetName) {
        events.callEvent(new PacketReceiveEvent(getUser(player), packetName));
    }

    /** Stand-in: every packet this player's client received, oldest first. */
    public List<PacketWrapper<?>> received(UUID player) {
        return received.computeIfAbsent(player, ignored -> new CopyOnWriteArrayList<>());
    }
}
