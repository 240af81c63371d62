/*
 * Applies replay viewing to a Paper player and undoes it afterwards. capture records location,
 * inventory, mode, flight, vitals, effects and two-way player visibility. enter then hides the
 * live world, swaps the inventory for toolbar items, switches to flying creative and teleports to
 * the first recorded player. Progress runs through one boss bar per viewer, and restore puts the
 * captured state back at once or parks it until restorePending is called for that player.
 * Teleports this class starts are flagged in internalTeleports, and hidden live entities are
 * tracked per viewer so restore can show them again.
 */
package com.elralio.replay.paper;

import com.elralio.recording.PlayerFrame;
import com.elralio.replay.PlaybackSnapshot;
import com.elralio.replay.PlaybackState;
import com.elralio.replay.ReplayControl;
import com.elralio.replay.ReplayIsolationPolicy;
import com.elralio.replay.ReplayProgress;
import com.elralio.replay.ReplayToolbar;
import com.elralio.replay.ReplayViewpoint;
import com.elralio.replay.ViewerGateway;
import com.elralio.replay.ViewerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class PaperViewerGateway implements ViewerGateway {
    /**
     * Owner for every show and hide call and for scheduled tasks; hiding done under one plugin is
     * undone by showing under that same plugin.
     */
    private final Plugin plugin;

    private final Server server;

    private final ReplayToolbar toolbar;

    /**
     * Tag key on toolbar items that holds the ReplayControl name; ReplayControlListener derives
     * the same key from the same plugin and string to read it back.
     */
    private final NamespacedKey controlKey;

    /**
     * Holds a viewer id only while teleportInternally is inside its teleport call, so a teleport
     * event fired during that call can see it.
     */
    private final Set<UUID> internalTeleports = new HashSet<>();

    /**
     * States that restore could not apply because the player was offline; restorePending consumes
     * each entry once on a later join.
     */
    private final Map<UUID, PaperViewerState> pendingRestores = new HashMap<>();

    private final Map<UUID, BossBar> progressBars = new HashMap<>();

    /**
     * Non-player entities and players who joined during the replay are recorded here. Players online
     * at capture are re-shown from the visibility sets captured before the replay.
     */
    private final Map<UUID, Set<UUID>> hiddenLiveEntities = new HashMap<>();

    public PaperViewerGateway(Plugin plugin, ReplayToolbar toolbar) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        this.toolbar = toolbar;
        this.controlKey = new NamespacedKey(plugin, "replay_control");
    }

    @Override
    public ViewerState capture(UUID viewerId) {
        Player viewer = requirePlayer(viewerId);
        // Both sets exclude the viewer; with A and B online, where only A can see the viewer and
        // the viewer sees both, visibleTo is {A} and visibleFrom is {A, B}.
        Set<UUID> visibleTo = new HashSet<>();
        Set<UUID> visibleFrom = new HashSet<>();
        for (Player player : server.getOnlinePlayers()) {
            if (!player.getUniqueId().equals(viewerId) && player.canSee(viewer)) visibleTo.add(player.getUniqueId());
            if (!player.getUniqueId().equals(viewerId) && viewer.canSee(player)) {
                visibleFrom.add(player.getUniqueId());
            }
        }
        return new PaperViewerState(
                viewer.getLocation(),
                viewer.getInventory().getStorageContents(),
                viewer.getInventory().getArmorContents(),
                viewer.getInventory().getExtraContents(),
                viewer.getInventory().getHeldItemSlot(),
                viewer.getGameMode(),
                viewer.getAllowFlight(),
                viewer.isFlying(),
                viewer.getHealth(),
                viewer.getFoodLevel(),
                viewer.getSaturation(),
                new ArrayList<>(viewer.getActivePotionEffects()),
                visibleTo,
                visibleFrom);
    }

    @Override
    public void enter(UUID viewerId, PlaybackSnapshot initial) {
        Player viewer = requirePlayer(viewerId);
        // Only the first player frame sets the start; an empty frame list or an unloaded world
        // throws before the viewer is changed, leaving them as captured.
        PlayerFrame frame = initial.players().stream()
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Replay has no initial player frame"));
        World world = findWorld(frame.worldKey());
        if (world == null) throw new IllegalStateException("Recorded world is not loaded: " + frame.worldKey());

        // The live scene is hidden first, then armor and extra slots are emptied along with
        // storage so applyToolbar fills an otherwise empty inventory.
        hideLiveScene(viewer);
        viewer.getInventory().clear();
        viewer.getInventory().setArmorContents(null);
        viewer.getInventory().setExtraContents(null);
        viewer.setGameMode(GameMode.CREATIVE);
        viewer.setAllowFlight(true);
        viewer.setFlying(true);
        applyToolbar(viewer);
        teleportInternally(viewer, replayLocation(world, frame));
    }

    @Override
    public void whenReady(UUID viewer, Runnable action) {
        // Runs the action two server ticks later on the main thread; the viewer id is not
        // consulted.
        server.getScheduler().runTaskLater(plugin, action, 2L);
    }

    @Override
    public void updateProgress(UUID viewerId, ReplayProgress progress) {
        Player viewer = server.getPlayer(viewerId);
        if (viewer == null) return;
        BossBar bar = progressBars.get(viewerId);
        BossBar.Color color = color(progress.state());
        if (bar == null) {
            // Adventure expects progress in the range 0 to 1; later calls only change this bar's
            // name, fill and colour, which updates it for the viewer already shown it.
            bar = BossBar.bossBar(Component.text(progress.text()), progress.progress(), color, BossBar.Overlay.PROGRESS);
            progressBars.put(viewerId, bar);
            viewer.showBossBar(bar);
            return;
        }
        bar.name(Component.text(progress.text()));
        bar.progress(progress.progress());
        bar.color(color);
    }

    @Override
    public void clearProgress(UUID viewerId) {
        // The entry is dropped even for an offline player, so the next updateProgress builds a new
        // bar.
        BossBar bar = progressBars.remove(viewerId);
        Player viewer = server.getPlayer(viewerId);
        if (bar != null && viewer != null) viewer.hideBossBar(bar);
    }

    @Override
    public void focusTarget(UUID viewerId, PlaybackSnapshot current) {
        Player viewer = requirePlayer(viewerId);
        // Same frame choice and world lookup as enter, but only moves the viewer; inventory, mode
        // and visibility stay as they are.
        PlayerFrame frame = current.players().stream()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Replay has no player frame at the current tick"));
        World world = findWorld(frame.worldKey());
        if (world == null) throw new IllegalStateException("Recorded world is not loaded: " + frame.worldKey());
        teleportInternally(viewer, replayLocation(world, frame));
    }

    @Override
    public void restore(UUID viewerId, ViewerState state) {
        // The cast only accepts states built by capture here; any other ViewerState throws
        // ClassCastException.
        PaperViewerState paperState = (PaperViewerState) state;
        Player viewer = server.getPlayer(viewerId);
        if (viewer == null) {
            pendingRestores.put(viewerId, paperState);
            return;
        }
        applyRestore(viewer, paperState);
    }

    public boolean isInternalTeleport(UUID viewer) {
        return internalTeleports.contains(viewer);
    }

    public void restorePending(Player player) {
        PaperViewerState state = pendingRestores.remove(player.getUniqueId());
        if (state != null) applyRestore(player, state);
    }

    private void applyRestore(Player viewer, PaperViewerState state) {
        viewer.getInventory().setStorageContents(state.contents());
        viewer.getInventory().setArmorContents(state.armor());
        viewer.getInventory().setExtraContents(state.extra());
        viewer.getInventory().setHeldItemSlot(state.heldSlot());
        viewer.setGameMode(state.gameMode());
        viewer.setAllowFlight(state.allowFlight());
        // Bukkit refuses setFlying(true) while flight is disallowed, so flying is only restored
        // when allowFlight was captured as true.
        viewer.setFlying(state.allowFlight() && state.flying());
        viewer.setFoodLevel(state.food());
        viewer.setSaturation(state.saturation());
        // All current effects are removed first so effects gained during the replay do not
        // survive.
        viewer.getActivePotionEffects().forEach(effect -> viewer.removePotionEffect(effect.getType()));
        state.effects().forEach(viewer::addPotionEffect);
        // Health is clamped to the current maximum and at least 0.01; with max 20, a captured 26
        // becomes 20 and a captured 0 becomes 0.01, so setHealth neither rejects the value nor
        // kills the player.
        double maxHealth = viewer.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        viewer.setHealth(Math.max(0.01, Math.min(maxHealth, state.health())));
        if (state.location().isWorldLoaded()) teleportInternally(viewer, state.location());
        // Visibility is re-shown only for players online now and in the captured sets; pairs
        // hidden from each other before capture stay hidden.
        for (Player player : server.getOnlinePlayers()) {
            if (state.viewersWhoCouldSee().contains(player.getUniqueId()))
                player.showPlayer(plugin, viewer);
            if (state.playersViewerCouldSee().contains(player.getUniqueId()))
                viewer.showPlayer(plugin, player);
        }
        // Removing the entry makes a second restore skip this part; ids that no longer resolve to
        // an entity are skipped.
        Set<UUID> hidden = hiddenLiveEntities.remove(viewer.getUniqueId());
        if (hidden != null) {
            hidden.stream()
                    .map(server::getEntity)
                    .filter(Objects::nonNull)
                    .forEach(entity -> {
                        viewer.showEntity(plugin, entity);
                        if (entity instanceof Player player) player.showPlayer(plugin, viewer);
                    });
        }
    }

    /**
     * Records the joiner for each viewer's restore; no ReplayIsolationPolicy check is made, and a
     * viewer equal to the joiner is skipped.
     */
    public void isolateJoinedPlayer(Player joined, Set<UUID> activeViewers) {
        for (UUID viewerId : activeViewers) {
            Player viewer = server.getPlayer(viewerId);
            if (viewer == null || viewer.equals(joined)) continue;
            joined.hidePlayer(plugin, viewer);
            viewer.hidePlayer(plugin, joined);
            hiddenLiveEntities.computeIfAbsent(viewerId, ignored -> new HashSet<>()).add(joined.getUniqueId());
        }
    }

    /**
     * Spawned players are hidden both ways without being recorded, while other entities are hidden
     * from the viewer and recorded so applyRestore shows them again.
     */
    public void isolateSpawnedEntity(Entity spawned, Set<UUID> activeViewers) {
        for (UUID viewerId : activeViewers) {
            Player viewer = server.getPlayer(viewerId);
            if (viewer == null || !ReplayIsolationPolicy.shouldHide(viewerId, spawned.getUniqueId())) continue;
            if (spawned instanceof Player player) {
                player.hidePlayer(plugin, viewer);
                viewer.hidePlayer(plugin, player);
            } else {
                viewer.hideEntity(plugin, spawned);
                hiddenLiveEntities.computeIfAbsent(viewerId, ignored -> new HashSet<>()).add(spawned.getUniqueId());
            }
        }
    }

    // Marks the teleport as plugin-driven so it does not end the replay session.
    private void teleportInternally(Player viewer, Location location) {
        internalTeleports.add(viewer.getUniqueId());
        // The finally block clears the flag even when teleport throws, so later teleports are not
        // taken for internal ones.
        try {
            viewer.teleport(location);
        } finally {
            internalTeleports.remove(viewer.getUniqueId());
        }
    }

    private void hideLiveScene(Player viewer) {
        // Players are hidden both ways but not recorded, since applyRestore re-shows them from the
        // captured visibility sets.
        Set<UUID> hidden = hiddenLiveEntities.computeIfAbsent(viewer.getUniqueId(), ignored -> new HashSet<>());
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!ReplayIsolationPolicy.shouldHide(viewer.getUniqueId(), entity.getUniqueId())) continue;
                if (entity instanceof Player player) {
                    player.hidePlayer(plugin, viewer);
                    viewer.hidePlayer(plugin, player);
                } else {
                    viewer.hideEntity(plugin, entity);
                    hidden.add(entity.getUniqueId());
                }
            }
        }
    }

    private Location replayLocation(World world, PlayerFrame frame) {
        // safeBehind chooses a viewpoint from the frame, probing blocks through isPassable; the
        // result is checked again for two free blocks.
        ReplayViewpoint viewpoint = ReplayViewpoint.safeBehind(
                frame,
                (x, y, z) -> world.getBlockAt(x, y, z).isPassable());
        // Obstructed viewpoint: fall back to the surface above the recorded position.
        if (!passable(world, viewpoint)) {
            // One above the highest block in the recorded column, capped so both checked blocks
            // stay below the limit; with max height 320 and highest block 318, min(318, 319) gives
            // 318.
            int surface = Math.min(
                    world.getMaxHeight() - 2,
                    world.getHighestBlockYAt((int) Math.floor(frame.x()), (int) Math.floor(frame.z())) + 1);
            // Keeps the recorded x and z with the viewpoint's yaw and pitch; this fallback is not
            // re-checked.
            viewpoint = new ReplayViewpoint(
                    frame.x(),
                    surface,
                    frame.z(),
                    viewpoint.yaw(),
                    viewpoint.pitch());
        }
        return new Location(
                world,
                viewpoint.x(),
                viewpoint.y(),
                viewpoint.z(),
                viewpoint.yaw(),
                viewpoint.pitch());
    }

    private boolean passable(World world, ReplayViewpoint viewpoint) {
        // Floors to block coordinates, so x = -0.5 checks block -1, not 0; the block above is
        // checked for a standing player's height.
        int x = (int) Math.floor(viewpoint.x());
        int y = (int) Math.floor(viewpoint.y());
        int z = (int) Math.floor(viewpoint.z());
        return world.getBlockAt(x, y, z).isPassable()
                && world.getBlockAt(x, y + 1, z).isPassable();
    }

    private World findWorld(String value) {
        // Tries a world name first, then a namespaced key such as minecraft:overworld; input
        // matching neither returns null.
        World world = server.getWorld(value);
        if (world != null) return world;
        NamespacedKey key = NamespacedKey.fromString(value);
        return key == null ? null : server.getWorld(key);
    }

    private Player requirePlayer(UUID viewerId) {
        Player player = server.getPlayer(viewerId);
        if (player == null) throw new IllegalStateException("Replay viewer is not online");
        return player;
    }

    private void applyToolbar(Player viewer) {
        toolbar.controls().forEach((slot, control) -> {
            // Each item carries the control's enum name under controlKey; ReplayControlListener
            // reads only that tag, so material and display name are just visual.
            ItemStack item = new ItemStack(material(control));
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text(label(control)));
            meta.getPersistentDataContainer().set(controlKey, PersistentDataType.STRING, control.name());
            item.setItemMeta(meta);
            viewer.getInventory().setItem(slot, item);
        });
        viewer.getInventory().setHeldItemSlot(2);
    }

    private BossBar.Color color(PlaybackState state) {
        return switch (state) {
            case PLAYING -> BossBar.Color.GREEN;
            case PAUSED -> BossBar.Color.YELLOW;
            case FINISHED -> BossBar.Color.RED;
        };
    }

    private Material material(ReplayControl control) {
        return switch (control) {
            case PLAY_PAUSE -> Material.CLOCK;
            // Paired controls share materials, so only the display name and stored tag tell them
            // apart.
            case SEEK_BACK_10S, PREVIOUS_TICK -> Material.ARROW;
            case SEEK_FORWARD_10S, NEXT_TICK -> Material.SPECTRAL_ARROW;
            case SPEED_CYCLE -> Material.SUGAR;
            case INSPECT -> Material.BOOK;
            case TELEPORT_TO_TARGET -> Material.COMPASS;
            case EXIT -> Material.BARRIER;
        };
    }

    private String label(ReplayControl control) {
        return switch (control) {
            case PLAY_PAUSE -> "Play / Pause";
            case SEEK_BACK_10S -> "Back 10 seconds";
            case PREVIOUS_TICK -> "Previous tick";
            case SEEK_FORWARD_10S -> "Forward 10 seconds";
            case NEXT_TICK -> "Next tick";
            case SPEED_CYCLE -> "Change speed";
            case INSPECT -> "Inspect current tick";
            case TELEPORT_TO_TARGET -> "Teleport to reported player";
            case EXIT -> "Exit replay";
        };
    }
}
