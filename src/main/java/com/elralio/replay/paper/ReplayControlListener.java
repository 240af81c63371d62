/*
 * Turns clicks with tagged toolbar items into replay commands and stops a watching player from
 * changing the world or their inventory. Every handler asks ReplaySessionManager whether the
 * player is watching. onInteract then reads the held item's stored control name and dispatches it
 * through apply, while the other handlers only cancel the event. Speed cycling walks a sorted copy
 * of the capability speeds using a per-player index, and inspection prints a tick summary with
 * optional forensic lines.
 */
package com.elralio.replay.paper;

import com.elralio.edition.ReplayCapabilities;
import com.elralio.edition.ReplayInspector;
import com.elralio.replay.PlaybackSnapshot;
import com.elralio.replay.ReplayControl;
import com.elralio.replay.ReplaySessionManager;
import com.elralio.replay.StopReason;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ReplayControlListener implements Listener {
    private final Plugin plugin;

    private final ReplaySessionManager sessions;

    private final ReplayCapabilities capabilities;

    /**
     * Matches the key PaperViewerGateway writes onto toolbar items.
     */
    private final NamespacedKey controlKey;

    /**
     * Sorted ascending once in the constructor; cycleSpeed indexes into this order.
     */
    private final List<Double> speeds;

    /**
     * Each player's current position in speeds, absent until they first cycle.
     */
    private final Map<UUID, Integer> speedIndexes = new HashMap<>();

    /**
     * Null when built with the three-argument constructor, which turns forensic output off.
     */
    private final ReplayInspector inspector;

    public ReplayControlListener(
            Plugin plugin,
            ReplaySessionManager sessions,
            ReplayCapabilities capabilities) {
        this(plugin, sessions, capabilities, null);
    }

    public ReplayControlListener(
            Plugin plugin,
            ReplaySessionManager sessions,
            ReplayCapabilities capabilities,
            ReplayInspector inspector) {
        this.sessions = sessions;
        this.plugin = plugin;
        this.capabilities = capabilities;
        this.controlKey = new NamespacedKey(plugin, "replay_control");
        this.speeds = new ArrayList<>(capabilities.speeds());
        this.inspector = inspector;
        // Only the copy is sorted; capabilities.speeds() is left as given.
        speeds.sort(Comparator.naturalOrder());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!sessions.isWatching(event.getPlayer().getUniqueId())) return;
        // Every interaction by a watcher is cancelled even without a control item, so nothing in
        // the world is used or placed; physical actions such as stepping on plates stop here.
        event.setCancelled(true);
        if (event.getAction() == Action.PHYSICAL) return;
        // An empty hand gives a null item, which control maps to no control.
        ReplayControl control = control(event.getItem());
        if (control == null) return;
        apply(event.getPlayer(), control);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (sessions.isWatching(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player && sessions.isWatching(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onCreativeInventory(InventoryCreativeEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !sessions.isWatching(player.getUniqueId())) return;
        event.setCancelled(true);
        // The client may already show the creative change, so a resync is scheduled for the next
        // tick to put the toolbar back on screen.
        plugin.getServer().getScheduler().runTask(plugin, player::updateInventory);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player && sessions.isWatching(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (sessions.isWatching(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    /**
     * With ignoreCancelled, breaks already cancelled elsewhere never reach this; the remaining
     * handlers follow the same pattern.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (sessions.isWatching(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (sessions.isWatching(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && sessions.isWatching(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (sessions.isWatching(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamageEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player && sessions.isWatching(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    private void apply(Player player, ReplayControl control) {
        UUID viewer = player.getUniqueId();
        switch (control) {
            case PLAY_PAUSE -> sessions.togglePlay(viewer);
            // 200 ticks is ten seconds at Minecraft's 20 ticks per second, matching the toolbar
            // labels.
            case SEEK_BACK_10S -> sessions.seek(viewer, -200);
            case SEEK_FORWARD_10S -> sessions.seek(viewer, 200);
            case PREVIOUS_TICK -> {
                // Ignored without feedback when capabilities disable tick stepping.
                if (capabilities.tickStepping()) sessions.step(viewer, -1);
            }
            case NEXT_TICK -> {
                if (capabilities.tickStepping()) sessions.step(viewer, 1);
            }
            case SPEED_CYCLE -> cycleSpeed(player);
            // The snapshot is taken at click time and passed to inspect, which also queries the
            // replay for forensic lines.
            case INSPECT -> inspect(player, sessions.snapshot(viewer));
            case TELEPORT_TO_TARGET -> sessions.focusTarget(viewer);
            case EXIT -> sessions.stop(viewer, StopReason.COMMAND);
            default -> {}
        }
    }

    private void cycleSpeed(Player player) {
        // With zero or one speed there is nothing to cycle.
        if (speeds.size() <= 1) return;
        // The first cycle starts from the index of 1.0; with [0.5, 1.0, 2.0] it picks (1 + 1) % 3
        // = 2, so 2.0x, then (2 + 1) % 3 = 0, so 0.5x. Without 1.0 in the list, indexOf gives -1
        // and the first pick is index 0.
        int next = (speedIndexes.getOrDefault(player.getUniqueId(), speeds.indexOf(1.0)) + 1) % speeds.size();
        speedIndexes.put(player.getUniqueId(), next);
        double speed = speeds.get(next);
        sessions.setSpeed(player.getUniqueId(), speed);
        // Uses Java double formatting, so the message reads, for example, 2.0x.
        player.sendMessage(Component.text("Replay speed: " + speed + "x"));
    }

    private void inspect(Player player, PlaybackSnapshot snapshot) {
        // Prints counts for the tick, then at most eight packets, each as direction and name.
        player.sendMessage(Component.text("Replay tick " + snapshot.tick()
                + ": " + snapshot.events().size() + " events, "
                + snapshot.packets().size() + " packets"));
        snapshot.packets().stream()
                .limit(8)
                .forEach(packet -> player.sendMessage(Component.text(
                        "- " + packet.direction() + " " + packet.packetName())));
        // Forensic details need both an inspector and the elralio.forensics permission.
        if (inspector != null && player.hasPermission("elralio.forensics")) {
            inspector.inspect(sessions.replay(player.getUniqueId()), snapshot.tick())
                    .forEach(line -> player.sendMessage(Component.text(line)));
        }
    }

    private ReplayControl control(ItemStack item) {
        // Items without meta or tag give null, and a tag naming no ReplayControl constant is also
        // treated as no control instead of throwing.
        if (item == null || !item.hasItemMeta()) return null;
        String value = item.getItemMeta().getPersistentDataContainer()
                .get(controlKey, PersistentDataType.STRING);
        if (value == null) return null;
        try {
            return ReplayControl.valueOf(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
