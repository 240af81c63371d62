// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: three worlds, the players who joined (kept, like player data, while they are
 * offline), mobs, one plug-in loaded from the plugin.yml on the class path, and the tick. It is not
 * thread-safe but for the scheduler: everything else runs on the thread that calls tick().
 */
public class Server {
    private final Path directory;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger logger = logger("");
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final PluginManager pluginManager = new PluginManager(logger, scheduler);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<UUID, LivingEntity> mobs = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private JavaPlugin plugin;
    private boolean echo;

    /** The plug-in's data folder will be plugins/NAME under this directory. */
    public Server(Path directory) {
        this.directory = directory;
        for (String[] world : new String[][] {{"world", "overworld"}, {"world_nether", "the_nether"}, {"world_the_end", "the_end"}}) {
            worlds.put(world[0], new World(this, world[0], NamespacedKey.minecraft(world[1])));
        }
        Bukkit.setServer(this);
        PacketEvents.setAPI(new PacketEventsAPI());
    }

    /** Loads and enables the plug-in whose plugin.yml is on the class path, the way Paper does. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws ReflectiveOperationException, java.io.IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(Objects.requireNonNull(stream, "No plugin.yml on the class path"));
        }
        String name = (String) description.get("name");
        for (Object dependency : (List<Object>) description.getOrDefault("depend", List.of())) {
            if (!"packetevents".equalsIgnoreCase(dependency.toString())) {
                throw new IllegalStateException("Unknown dependency " + dependency + " of " + name);
            }
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, values) ->
                permissionDefaults.put(node, String.valueOf(values == null ? "op" : values.getOrDefault("default", "op"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, values) ->
                commands.put(label.toLowerCase(Locale.ROOT), new PluginCommand(label,
                        values == null ? "" : String.valueOf(values.getOrDefault("usage", "")), plugin)));
        plugin.init(this, name, directory.resolve("plugins").resolve(name).toFile(), logger(name), commands);
        logger.info("Enabling " + name + " v" + description.get("version"));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** The declared default of a permission node, or null for a node plugin.yml does not declare. */
    public String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    public void tick() {
        worlds.values().forEach(World::tick);
        scheduler.mainThreadHeartbeat();
    }

    /** Disables the plug-in, as a stopping server does. */
    public void stop() {
        if (plugin != null) pluginManager.disablePlugin(plugin);
        logger.info("Server stopped");
    }

    public Player join(String name, boolean op) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                worlds.get("world").getSpawnLocation()));
        if (player.isOnline()) throw new IllegalStateException(name + " is already online");
        player.setOp(op);
        player.setOnline(true);
        logger.info(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
        logger.info(player.getName() + " left the game");
    }

    public void kick(Player player) {
        pluginManager.callEvent(new PlayerKickEvent(player));
        // The player leaves even if a handler cancels the kick event; on Paper a cancelled
        // PlayerKickEvent keeps the player online.
        quit(player);
    }

    /** A mob appears, unless an EntitySpawnEvent handler cancels it. */
    public LivingEntity spawn(EntityType type, Location location, String customName) {
        LivingEntity mob = new LivingEntity(this, UUID.randomUUID(), type, location);
        if (customName != null) mob.customName(Component.text(customName));
        EntitySpawnEvent event = new EntitySpawnEvent(mob);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) mobs.put(mob.getUniqueId(), mob);
        return mob;
    }

    /** Runs "/label args..." for the sender; false when no enabled plug-in declares the label. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        // No permission named for the command in plugin.yml is tested before the executor runs;
        // Bukkit's PluginCommand tests it first and refuses senders that lack it.
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))
                    && !command.getUsage().isEmpty()) {
                sender.sendMessage(Component.text(command.getUsage().replace("<command>", parts[0])));
            }
        } catch (RuntimeException failure) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", failure);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** What the client offers for a partly typed line; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (parts.length < 2 || command == null || command.getTabCompleter() == null) return List.of();
        List<String> offered = command.getTabCompleter().onTabComplete(sender, command, parts[0],
                Arrays.copyOfRange(parts, 1, parts.length));
        // When the completer returns null, this stub offers every online player's name as it is;
        // Bukkit keeps only the names that start with the last typed word.
        return offered == null ? getOnlinePlayers().stream().map(Player::getName).toList() : offered;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public String getMinecraftVersion() {
        // A fixed version string, whereas Paper reports the version of the running server.
        return "1.21.4";
    }

    public double[] getTPS() {
        // Always a perfect 20 for each of the three averages; Paper measures the ticks per second
        // actually reached over its recent intervals.
        return new double[] {20.0, 20.0, 20.0};
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
                .map(OfflinePlayer.class::cast).orElse(() -> id);
    }

    public Entity getEntity(UUID id) {
        return entities().stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World getWorld(NamespacedKey key) {
        return worlds.values().stream().filter(world -> world.getKey().equals(key)).findFirst().orElse(null);
    }

    /** Online players and living mobs. */
    public List<Entity> entities() {
        List<Entity> all = new ArrayList<>(getOnlinePlayers());
        all.addAll(mobs.values());
        return all;
    }

    /** Stand-in: the lines logged so far. */
    public List<String> log() {
        return log;
    }

    /** Stand-in: when on, log lines and what players are sent are printed as they come. */
    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public void echo(String line) {
        if (echo) System.out.println(line);
    }

    private Logger logger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] " + (name.isEmpty() ? "" : "[" + name + "] ") + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown());
                log.add(line);
                echo(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }
}
