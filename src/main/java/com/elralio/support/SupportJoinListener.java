/*
 * Sends the support message once per player UUID to joining players with the notice permission;
 * the set of notified UUIDs lives only in this listener's memory.
 */
package com.elralio.support;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class SupportJoinListener implements Listener {
    private final Set<UUID> notified = new HashSet<>();

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!event.getPlayer().hasPermission("elralio.support.notice")) {
            return;
        }
        // Set.add returns false for a UUID already seen, so later joins by the same player send
        // nothing.
        if (notified.add(event.getPlayer().getUniqueId())) {
            event.getPlayer().sendMessage(SupportMessage.component());
        }
    }
}
