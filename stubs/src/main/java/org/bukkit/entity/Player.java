// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;

/**
 * A player joined from the stand-in's console. Besides the state the API reads and writes, it keeps
 * what the client was shown: messages, boss bars, block changes, particles and sounds.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer, ProjectileSource {
    private final String name;
    private final Map<String, Boolean> grants = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Set<UUID> hidden = new HashSet<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final List<String> shown = new ArrayList<>();
    private boolean op;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private int foodLevel = 20;
    private float saturation = 5F;
    private Inventory openInventory;
    private String playerTime;

    public Player(Server server, String name, UUID uniqueId, Location location) {
        super(server, uniqueId, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Component displayName() {
        return Component.text(name);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in: grants or takes away a node on top of its plugin.yml default. */
    public void setPermission(String node, boolean value) {
        grants.put(node, value);
    }

    /** A grant wins; else plugin.yml's default for a declared node; an undeclared node is an operator's. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = grants.get(permission);
        if (granted != null) return granted;
        String fallback = server.permissionDefault(permission);
        return switch (fallback == null ? "op" : fallback.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Always 0, unlike Paper, which reports the client's measured latency in milliseconds.
     */
    public int getPing() {
        return 0;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        server.echo("[to " + name + "] " + text);
    }

    /** Stand-in: every message this player was sent, as plain text. */
    public List<String> messages() {
        return messages;
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    /** Stand-in: the boss bars this player sees. */
    public Set<BossBar> bossBars() {
        return bossBars;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public PlayerInventory getEquipment() {
        return inventory;
    }

    public void openInventory(Inventory inventory) {
        // Only records the inventory and fires no event, unlike Paper, where opening fires
        // InventoryOpenEvent, which a handler can cancel, and closing fires InventoryCloseEvent.
        openInventory = inventory;
    }

    public void closeInventory() {
        openInventory = null;
    }

    /** Stand-in: the inventory this player has open, or null. */
    public Inventory openedInventory() {
        return openInventory;
    }

    public void updateInventory() {
        shown.add("inventory resent");
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = flying && allowFlight;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        flying = flying && allow;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    public boolean canSee(Entity entity) {
        return !hidden.contains(entity.getUniqueId());
    }

    /**
     * The plugin argument is ignored, so one showPlayer undoes any number of hides, whereas Bukkit
     * keeps a player hidden until every plugin that hid them shows them again.
     */
    public void hidePlayer(Plugin plugin, Player player) {
        hidden.add(player.getUniqueId());
    }

    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity.getUniqueId());
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
    }

    /** Fires PlayerTeleportEvent; a cancelled teleport leaves the player where they are. */
    @Override
    public boolean teleport(Location to) {
        // The event carries no from or to location, so a handler cannot redirect the teleport as
        // in Paper, where the player ends up at the event's destination.
        PlayerTeleportEvent event = new PlayerTeleportEvent(this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        World from = getWorld();
        super.teleport(to);
        if (from != to.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    public void setPlayerTime(long time, boolean relative) {
        playerTime = time + (relative ? " relative" : " fixed");
    }

    public void resetPlayerTime() {
        playerTime = null;
    }

    /** Stand-in: the time set for this player alone ("6000 fixed"), or null when it follows the world. */
    public String playerTime() {
        return playerTime;
    }

    public void sendBlockChange(Location location, BlockData data) {
        shown.add("block " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " "
                + data.getAsString());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        shown.add("particle " + particle + " x" + count + " at " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        shown.add("sound " + sound + " at " + location);
    }

    /** Stand-in: block changes, particles and sounds this client was sent, oldest first. */
    public List<String> shown() {
        return shown;
    }
}
