// Stand-in for a Paper server's console, written for this project; not the real program.
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The stand-in server's console: each line is a server command or an action of a joined player,
 * as the README lists them. main() ticks the server 20 times a second and reads lines from standard
 * input; the end of the input stops the server.
 */
public final class Console {
    private final Server server;
    private boolean stopped;
    private long waiting;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of(args.length > 0 ? args[0] : "run"));
        server.setEcho(true);
        server.loadPlugin();
        Console console = new Console(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) lines.add(line);
            } catch (java.io.IOException ignored) {
                // The end of the input stops the server all the same.
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!console.stopped) {
            for (String line; console.waiting == 0 && !console.stopped && (line = lines.poll()) != null; ) {
                console.execute(line);
            }
            if (console.stopped) break;
            server.tick();
            if (console.waiting > 0) console.waiting--;
            next += 50_000_000L;
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; a mistake in it is printed, never thrown. */
    public void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        try {
            if (trimmed.startsWith("/")) {
                server.dispatchCommand(server.getConsoleSender(), trimmed);
                return;
            }
            String[] word = trimmed.split("\\s+");
            switch (word[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> stopped = true;
                case "wait" -> waiting = Long.parseLong(word[1]);
                case "join" -> server.join(word[1], word.length > 2 && word[2].equalsIgnoreCase("op"));
                case "spawn" -> spawn(word);
                default -> act(player(word[1]), word, line);
            }
        } catch (RuntimeException mistake) {
            System.out.println("Cannot do that: " + mistake);
        }
    }

    private void act(Player player, String[] word, String line) {
        PlayerManager client = PacketEvents.getAPI().getPlayerManager();
        switch (word[0].toLowerCase(Locale.ROOT)) {
            case "quit" -> server.quit(player);
            case "kick" -> server.kick(player);
            case "perm" -> player.setPermission(word[2], Boolean.parseBoolean(word[3]));
            case "as" -> {
                client.receive(player, "CHAT_COMMAND");
                server.dispatchCommand(player, line.substring(line.indexOf('/')));
            }
            case "tab" -> System.out.println(server.tabComplete(player, line.substring(line.indexOf('/'))));
            case "move" -> {
                client.receive(player, "PLAYER_POSITION_AND_ROTATION");
                player.moveTo(new Location(player.getWorld(), number(word[2]), number(word[3]), number(word[4]),
                        word.length > 6 ? (float) number(word[5]) : player.getYaw(),
                        word.length > 6 ? (float) number(word[6]) : player.getPitch()));
            }
            case "look" -> {
                client.receive(player, "PLAYER_ROTATION");
                Location at = player.getLocation();
                player.moveTo(new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), (float) number(word[2]),
                        (float) number(word[3])));
            }
            case "swing" -> {
                client.receive(player, "ANIMATION");
                call(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
            }
            case "attack" -> {
                client.receive(player, "INTERACT_ENTITY");
                Entity target = target(word[2]);
                // Every hit deals a fixed 1.0 damage and lowers health directly, whereas in the
                // game the damage depends on the weapon, armour and effects.
                if (!call(new EntityDamageByEntityEvent(player, target, 1.0)) && target instanceof LivingEntity living) {
                    living.setHealth(Math.max(0.0, living.getHealth() - 1.0));
                }
            }
            case "interact" -> {
                client.receive(player, "INTERACT_ENTITY");
                // The target is looked up only to reject an unknown name; the event gets no
                // clicked entity, unlike Bukkit's, which carries the entity that was clicked.
                target(word[2]);
                call(new PlayerInteractEntityEvent(player));
            }
            case "break" -> {
                client.receive(player, "PLAYER_DIGGING");
                Block block = block(player, word);
                if (!call(new BlockBreakEvent(block, player))) block.setType(Material.AIR);
            }
            case "place" -> {
                client.receive(player, "PLAYER_BLOCK_PLACEMENT");
                Block block = block(player, word);
                Material type = word.length > 5 ? material(word[5]) : player.getInventory().getItemInMainHand().getType();
                if (!type.isBlock() || type.isAir()) throw new IllegalArgumentException(type + " is not a block to place");
                BlockState replaced = block.getState();
                block.setType(type);
                if (call(new BlockPlaceEvent(block, replaced, player))) block.setType(replaced.getType());
            }
            case "use" -> {
                client.receive(player, "USE_ITEM");
                // Only a right click on air with the main-hand item is sent, whereas Bukkit also
                // fires this event for block clicks, left clicks and the off hand.
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand()));
            }
            case "slot" -> {
                client.receive(player, "HELD_ITEM_CHANGE");
                player.getInventory().setHeldItemSlot(Integer.parseInt(word[2]));
            }
            case "shoot" -> {
                client.receive(player, "PLAYER_DIGGING");
                call(new ProjectileLaunchEvent(new Projectile(server, EntityType.ARROW,
                        player.getLocation().add(0, 1.5, 0), player)));
            }
            case "world" -> player.teleport(server.getWorld(word[2]).getSpawnLocation());
            case "tp" -> {
                World world = word.length > 5 ? server.getWorld(word[5]) : player.getWorld();
                player.teleport(new Location(world, number(word[2]), number(word[3]), number(word[4])));
            }
            case "die" -> {
                player.setHealth(0);
                call(new PlayerDeathEvent(player));
            }
            case "give" -> give(player, material(word[2]), word.length > 3 ? Integer.parseInt(word[3]) : 1);
            case "drop" -> {
                client.receive(player, "PLAYER_DIGGING");
                // The whole held slot is emptied and no item entity appears, whereas in the game
                // one press of the drop key drops a single item.
                if (!call(new PlayerDropItemEvent(player))) player.getInventory().setItem(player.getInventory().getHeldItemSlot(), null);
            }
            case "swap" -> {
                client.receive(player, "PLAYER_DIGGING");
                call(new PlayerSwapHandItemsEvent(player));
            }
            case "pickup" -> {
                // No item entity takes part here; a pickup that is not cancelled places one item
                // in the first empty slot.
                if (!call(new EntityPickupItemEvent(player))) give(player, material(word[2]), 1);
            }
            case "click" -> {
                client.receive(player, "CLICK_WINDOW");
                int slot = Integer.parseInt(word[2]);
                Inventory top = player.openedInventory() == null ? player.getInventory() : player.openedInventory();
                ClickType click = ClickType.valueOf((word.length > 3 ? word[3] : "left").toUpperCase(Locale.ROOT).replace('-', '_'));
                boolean cancelled = call(new InventoryClickEvent(player, top, slot < top.getSize() ? top : player.getInventory(), slot, click));
                System.out.println("Click " + (cancelled ? "cancelled" : "allowed"));
            }
            case "drag" -> {
                client.receive(player, "CLICK_WINDOW");
                Inventory top = player.openedInventory() == null ? player.getInventory() : player.openedInventory();
                System.out.println("Drag " + (call(new InventoryDragEvent(player, top)) ? "cancelled" : "allowed"));
            }
            case "show" -> show(player);
            case "packets" -> {
                List<?> received = client.received(player.getUniqueId());
                int count = word.length > 2 ? Integer.parseInt(word[2]) : 20;
                System.out.println(received.size() + " packets received; the last " + Math.min(count, received.size()) + ":");
                received.subList(Math.max(0, received.size() - count), received.size()).forEach(packet -> System.out.println("  "
                        + String.valueOf(packet).replaceAll("TextComponentImpl\\{content=(\"[^\"]*\").*?children=\\[]}", "$1")));
            }
            default -> throw new IllegalArgumentException("unknown console line; the README lists them");
        }
    }

    private void show(Player player) {
        var plain = PlainTextComponentSerializer.plainText();
        Set<String> hidden = new HashSet<>();
        server.entities().stream().filter(entity -> !player.canSee(entity)).forEach(entity -> hidden.add(entity.getName()));
        System.out.println(player.getName() + (player.isOp() ? " (op)" : "") + (player.isOnline() ? " online" : " offline")
                + " at " + player.getLocation() + ", " + player.getGameMode() + (player.getAllowFlight() ? ", may fly" : "")
                + (player.isFlying() ? ", flying" : "") + ", health " + player.getHealth() + ", food " + player.getFoodLevel()
                + ", saturation " + player.getSaturation() + ", held slot " + player.getInventory().getHeldItemSlot()
                + ", effects " + player.getActivePotionEffects() + ", player time " + player.playerTime()
                + ", cannot see " + hidden);
        items("inventory", player.getInventory());
        Inventory open = player.openedInventory();
        if (open != null) items("open menu \"" + plain.serialize(open.title()) + "\" (" + open.getSize() + " slots)", open);
        player.bossBars().forEach(bar -> System.out.println("boss bar \"" + plain.serialize(bar.name()) + "\" "
                + bar.color() + " " + bar.progress()));
        List<String> shown = player.shown();
        shown.subList(Math.max(0, shown.size() - 10), shown.size()).forEach(seen -> System.out.println("shown: " + seen));
    }

    private void items(String title, Inventory inventory) {
        System.out.println(title + ":");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) System.out.println("  " + slot + ": " + inventory.getItem(slot));
        }
    }

    private void spawn(String[] word) {
        World world = word.length > 5 ? server.getWorld(word[5]) : server.getWorld("world");
        LivingEntity mob = server.spawn(EntityType.valueOf(word[1].toUpperCase(Locale.ROOT)),
                new Location(world, number(word[2]), number(word[3]), number(word[4])), word.length > 6 ? word[6] : null);
        System.out.println("Spawned " + mob.getName() + " " + mob.getUniqueId());
    }

    private void give(Player player, Material type, int amount) {
        ItemStack[] storage = player.getInventory().getStorageContents();
        // Only an empty storage slot is used, so items never merge into a matching stack as
        // Inventory.addItem would merge them; a full inventory throws instead of leaving the rest
        // over.
        int free = Arrays.asList(storage).indexOf(null);
        if (free < 0) throw new IllegalStateException("The inventory is full");
        player.getInventory().setItem(free, new ItemStack(type, amount));
    }

    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        // Every event answers isCancelled in these stubs, whereas in Bukkit the Event class has no
        // such method and only events that implement Cancellable can be cancelled.
        return event.isCancelled();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** An online player's name, or the name of a mob ("Zombie", or the name it was spawned with). */
    private Entity target(String name) {
        return server.entities().stream().filter(entity -> entity.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player or mob named " + name));
    }

    private Block block(Player player, String[] word) {
        return player.getWorld().getBlockAt(Integer.parseInt(word[2]), Integer.parseInt(word[3]), Integer.parseInt(word[4]));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    private static double number(String value) {
        return Double.parseDouble(value);
    }
}
