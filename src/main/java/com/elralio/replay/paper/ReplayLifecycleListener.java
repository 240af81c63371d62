/*
 * Ends a viewer's replay session on quit, kick, death or any teleport the gateway did not start,
 * and keeps newly joined players and spawned entities isolated from active viewers.
 */
package com.elralio.replay.paper;

import com.elralio.replay.ReplaySessionManager;
import com.elralio.replay.StopReason;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class ReplayLifecycleListener implements Listener {
    private final ReplaySessionManager sessions;

    private final PaperViewerGateway gateway;


    public ReplayLifecycleListener(ReplaySessionManager sessions, PaperViewerGateway gateway) {
        this.sessions = sessions;
        this.gateway = gateway;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        sessions.stop(event.getPlayer().getUniqueId(), StopReason.DISCONNECT);
    }

    @EventHandler
    public void onKick(PlayerKickEvent event) {
        sessions.stop(event.getPlayer().getUniqueId(), StopReason.KICK);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        sessions.stop(event.getEntity().getUniqueId(), StopReason.DEATH);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Moves made through teleportInternally are flagged while they run, so enter, focusTarget
        // and restore do not stop the session; already cancelled teleports are ignored.
        if (sessions.isWatching(event.getPlayer().getUniqueId())
                && !gateway.isInternalTeleport(event.getPlayer().getUniqueId())) {
            sessions.stop(event.getPlayer().getUniqueId(), StopReason.TELEPORT);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The parked state is applied before isolation, so a player with a pending restore gets
        // their state back first; isolation then hides the joiner from each online active viewer.
        gateway.restorePending(event.getPlayer());
        gateway.isolateJoinedPlayer(event.getPlayer(), sessions.activeViewers());
    }

    @EventHandler
    public void onEntitySpawn(EntitySpawnEvent event) {
        gateway.isolateSpawnedEntity(event.getEntity(), sessions.activeViewers());
    }
}
