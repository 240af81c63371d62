/*
 * Exercises replay watching end to end on the test server. A viewer joins beside a target, the
 * target's capture is saved through the console, and the viewer runs /replay watch. The tests then
 * check several things: the packets the viewer gets, the hotbar toolbar and boss bar, the full
 * restore on stop or on any other way out, and the hiding of newcomers while watching. The last
 * test drives PlaybackTimeline directly on a sample replay whose frames run from tick 100 to 139.
 * The helpers read the shared viewer field, so it must be set before received(), bar() or use()
 * run.
 */
package com.elralio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elralio.replay.PlaybackState;
import com.elralio.replay.PlaybackTimeline;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.time.Instant;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Jobs 9 to 12: watching, the toolbar, the restore and isolation while watching. */
class PlaybackTest extends ServerTest {
    /**
     * The viewer. It is set by watch() or by a test's own join, and it is read by received(),
     * bar() and use().
     */
    private Player alex;
    private Player bob;

    /** Alex watches a capture of Bob, who placed a block beside a zombie; returns once the first frame is drawn. */
    private void watch() {
        alex = join("Alex", true);
        bob = join("Bob", false);
        // The zombie and the placed plank give the capture a mob actor and a block change to draw.
        run("spawn zombie 3 64 3", "give Bob oak_planks", "place Bob 2 64 2");
        // A hundred ticks let rolling history build up before the capture is taken.
        ticks(100);
        run("as Alex /replay watch " + capture("Bob"));
        // The first spawn packet marks the first frame as drawn. until() keeps ticking because the
        // replay is read off the server thread.
        until(() -> received().stream().anyMatch(WrapperPlayServerSpawnEntity.class::isInstance));
        // Emptying the log here means later checks see only packets sent after the first frame.
        received().clear();
    }

    /**
     * Packets the test server logged as sent to the viewer. watch() clears this list and later
     * checks read it again, so it works as a running log.
     */
    private List<PacketWrapper<?>> received() {
        return PacketEvents.getAPI().getPlayerManager().received(alex.getUniqueId());
    }

    /**
     * Plain text of the viewer's first boss bar, or null when none shows. The tests treat null as
     * the session having ended.
     */
    private String bar() {
        return alex.bossBars().stream().map(bar -> PlainTextComponentSerializer.plainText().serialize(bar.name()))
                .findFirst().orElse(null);
    }

    /**
     * Selects a hotbar slot and uses the held item, which is how the toolbar is driven. In these
     * tests, slot 2 plays, 0 pauses, 6 seeks ahead, 4 prints tick info, 5 teleports behind the
     * target and 8 leaves.
     */
    private void use(int slot) {
        run("slot Alex " + slot, "use Alex");
    }

    @Test
    void watchingHidesTheLiveSceneAndSendsTheRecordingAsPackets() {
        alex = join("Alex", true);
        bob = join("Bob", false);
        // The viewer gets bread and is moved away, so the checks below show the replay replacing
        // the hotbar and moving the camera.
        run("spawn zombie 3 64 3", "give Bob oak_planks", "place Bob 2 64 2", "give Alex bread 5", "move Alex 20 64 20");
        ticks(100);
        long id = capture("Bob");
        run("as Alex /replay watch " + id);

        // Index 1 holds the loading notice because the support notice an op gets on joining comes
        // first.
        assertEquals("Loading replay #1...", alex.messages().get(1));
        // The game mode switch happens only once the replay has loaded, so it must be waited for.
        until(() -> alex.getGameMode() == GameMode.CREATIVE);
        assertTrue(alex.isFlying());
        // Slots 0, 2, 4, 5, 6 and 8 hold the toolbar items. The slots between them are not
        // checked.
        assertEquals(List.of(Material.ARROW, Material.CLOCK, Material.BOOK, Material.COMPASS, Material.SPECTRAL_ARROW,
                Material.BARRIER), java.util.stream.Stream.of(0, 2, 4, 5, 6, 8)
                .map(slot -> alex.getInventory().getItem(slot).getType()).toList());
        // The play item is held, ready to start.
        assertEquals(2, alex.getInventory().getHeldItemSlot());
        // The camera starts at (0.5, 66.5, -4). The 0.01 bound on the squared distance allows 0.1
        // blocks of drift.
        assertTrue(alex.getLocation().distanceSquared(new Location(alex.getWorld(), 0.5, 66.5, -4)) < 0.01, "behind Bob");
        // Paused at zero, with a total length between 10 and 19 seconds, at speed 1.0x.
        assertTrue(bar().matches("PAUSED 00:00 / 00:1\\d \\| 1\\.0x"));
        // The viewer sees only itself. Every other live player and mob is hidden.
        for (Entity live : server.entities()) assertEquals(live == alex, alex.canSee(live));

        // Two ticks let the first frame's packets go out before they are counted.
        ticks(2);
        List<Class<?>> kinds = received().stream().<Class<?>>map(Object::getClass).distinct().toList();
        assertTrue(kinds.containsAll(List.of(WrapperPlayServerPlayerInfoUpdate.class, WrapperPlayServerSpawnEntity.class,
                WrapperPlayServerEntityHeadLook.class, WrapperPlayServerEntityMetadata.class)));
        // Two players and one zombie spawn as packet entities. Sorting makes the check independent
        // of send order.
        assertEquals(List.of("minecraft:player", "minecraft:player", "minecraft:zombie"), received().stream()
                .filter(WrapperPlayServerSpawnEntity.class::isInstance)
                .map(packet -> ((WrapperPlayServerSpawnEntity) packet).entityType().name()).sorted().toList());
        // The recorded plank is sent as a client-side block, not placed in the world.
        assertTrue(alex.shown().contains("block 2 64 2 minecraft:oak_planks"));
        // Player time is fixed while watching. The stop test sees it reset to null.
        assertTrue(alex.playerTime().endsWith(" fixed"));

        // Replay 9 does not exist, and a console sender cannot watch at all. Each case gets its
        // own answer.
        run("as Alex /replay watch 9");
        assertEquals("Replay #9 was not found or could not be read.", await(alex.messages(), "Replay #9"));
        assertEquals("Only a player can watch a replay.", console("/replay watch 1", "Only"));
    }

    @Test
    void toolbarPlaysSeeksInspectsTeleportsAndCompletes() {
        watch();
        use(2);
        // Playback starts at 00:00.
        assertTrue(bar().startsWith("PLAYING 00:00"));
        // Forty ticks at 1.0x advance the bar by two seconds.
        ticks(40);
        assertTrue(bar().startsWith("PLAYING 00:02"));
        // Recorded entities move through teleport packets.
        assertTrue(received().stream().anyMatch(WrapperPlayServerEntityTeleport.class::isInstance));
        use(0);
        assertTrue(bar().startsWith("PAUSED 00:00"));
        // The seek lands ten seconds ahead, and playback stays paused.
        use(6);
        assertTrue(bar().startsWith("PAUSED 00:10"));
        use(4);
        // The summary line shows the recorded tick with its event and packet counts.
        assertTrue(alex.messages().get(alex.messages().size() - 1).matches("Replay tick \\d+: \\d+ events, \\d+ packets"));
        // The viewer is moved away first, so the check proves slot 5 brings them back near the
        // recorded target, whose x stays below 5.
        run("move Alex 30 64 30");
        use(5);
        assertTrue(alex.getLocation().getX() < 5, "back behind the recorded target");
        Block block = alex.getWorld().getBlockAt(1, 63, 1);
        // Each action the viewer could take on the live world must be cancelled while watching.
        // This covers breaking, placing, dropping, swapping hands, picking up, inventory clicks,
        // hitting and entity interaction.
        for (Event event : List.of(new BlockBreakEvent(block, alex), new BlockPlaceEvent(block, block.getState(), alex),
                new PlayerDropItemEvent(alex), new PlayerSwapHandItemsEvent(alex), new EntityPickupItemEvent(alex),
                new InventoryClickEvent(alex, alex.getInventory(), alex.getInventory(), 3, ClickType.LEFT),
                new EntityDamageByEntityEvent(alex, bob, 1.0), new PlayerInteractEntityEvent(alex))) {
            server.getPluginManager().callEvent(event);
            assertTrue(event.isCancelled(), event.getClass().getSimpleName());
        }

        // Play resumes from 00:10 until the recording ends. Completion then ends the session,
        // restoring survival and removing the bar.
        use(2);
        until(() -> alex.getGameMode() == GameMode.SURVIVAL);
        assertNull(bar());
    }

    @Test
    void stoppingRestoresTheViewerAndClearsTheReplay() {
        alex = join("Alex", true);
        // The armor mixes odd items with empty slots, so the restore must put back nulls and items
        // in their exact positions.
        ItemStack[] armor = {new ItemStack(Material.DIAMOND_SWORD), null, null, new ItemStack(Material.GLASS)};
        alex.getInventory().setArmorContents(armor);
        alex.getInventory().setItem(4, new ItemStack(Material.BREAD, 7));
        alex.getInventory().setHeldItemSlot(4);
        // Health, food, saturation, an effect, game mode and allowed flight are all set to values
        // the replay overwrites, so each must come back on stop.
        alex.setHealth(13);
        alex.setFoodLevel(9);
        alex.setSaturation(1.5F);
        alex.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1));
        alex.setGameMode(GameMode.ADVENTURE);
        alex.setAllowFlight(true);
        run("move Alex 20 64 -7", "join Carl");
        Player carl = server.getPlayerExact("Carl");
        // The third player hides the viewer before the replay. The restore must keep that hiding
        // rather than show the viewer to everyone.
        carl.hidePlayer(plugin, alex);
        Location before = alex.getLocation();
        ItemStack[] storage = alex.getInventory().getStorageContents();
        join("Bob", false);
        ticks(40);
        // Stone is placed live after the capture's start, so the replay's first frame shows air at
        // 2 64 2.
        run("place Bob 2 64 2 stone");
        run("as Alex /replay watch " + capture("Bob"));
        until(() -> alex.getGameMode() == GameMode.CREATIVE);
        ticks(2);
        assertEquals(List.of("block 2 64 2 minecraft:air"), alex.shown());
        // Clearing here means the destroy and remove packets checked below come from the stop.
        received().clear();

        // The second stop checks the answer when no session is left.
        run("as Alex /replay stop", "as Alex /replay stop");

        // Indexes 0 and 1 are the support and loading notices.
        assertEquals(List.of("Replay stopped.", "You are not watching a replay."), alex.messages().subList(2, 4));
        assertArrayEquals(storage, alex.getInventory().getStorageContents());
        assertArrayEquals(armor, alex.getInventory().getArmorContents());
        assertEquals(4, alex.getInventory().getHeldItemSlot());
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertTrue(alex.getAllowFlight() && !alex.isFlying());
        assertEquals(List.of(13.0, 9.0, 1.5), List.of(alex.getHealth(), (double) alex.getFoodLevel(), (double) alex.getSaturation()));
        assertEquals(List.of(new PotionEffect(PotionEffectType.SPEED, 600, 1)), alex.getActivePotionEffects());
        // Comparing toString output checks world, coordinates and facing together.
        assertEquals(before.toString(), alex.getLocation().toString());
        assertTrue(alex.canSee(server.getPlayerExact("Bob")) && alex.canSee(carl) && server.getPlayerExact("Bob").canSee(alex));
        assertFalse(carl.canSee(alex), "hidden before the replay, hidden after it");
        assertNull(bar());
        assertTrue(received().stream().anyMatch(WrapperPlayServerDestroyEntities.class::isInstance));
        assertTrue(received().stream().anyMatch(WrapperPlayServerPlayerInfoRemove.class::isInstance));
        // The viewer's last shown block is the live stone again, replacing the replay's air.
        assertEquals("block 2 64 2 minecraft:stone", alex.shown().get(alex.shown().size() - 1), "the live block again");
        assertNull(alex.playerTime());
    }

    @Test
    void everyWayOutOfAReplayEndsTheSessionAndRestores() {
        watch();
        // The exits tried are the leave slot, quitting, a kick, death and a teleport away.
        // Rewatching replay #1 after each one means every exit starts from a fresh session.
        for (String[] leave : new String[][] {{"slot Alex 8", "use Alex"}, {"quit Alex", "join Alex op"},
                {"kick Alex", "join Alex op"}, {"die Alex"}, {"tp Alex 40 64 40"}}) {
            run(leave);
            assertEquals(GameMode.SURVIVAL, alex.getGameMode(), leave[0]);
            assertNull(bar(), leave[0]);
            run("as Alex /replay watch 1");
            until(() -> alex.getGameMode() == GameMode.CREATIVE);
        }
    }

    @Test
    void playersAndMobsArrivingDuringAReplayAreHiddenUntilTheRestore() {
        watch();
        Player dana = join("Dana", false);
        run("spawn cow 6 64 6");
        // The cow is the newest entity, so it is last in the server's list.
        Entity cow = server.entities().get(server.entities().size() - 1);

        // Newcomers are hidden both ways while watching and shown again after the stop.
        assertFalse(alex.canSee(dana) || dana.canSee(alex) || alex.canSee(cow));
        run("as Alex /replay stop");
        assertTrue(alex.canSee(dana) && dana.canSee(alex) && alex.canSee(cow));
    }

    @Test
    void timelineSeeksWithinBoundsAdvancesBySpeedAndFinishes() {
        // The sample's frames cover ticks 100 to 139.
        PlaybackTimeline timeline = new PlaybackTimeline(sample(1, Instant.now()));
        // Seeking before the start clamps to the first frame, tick 100.
        timeline.seekTicks(-50);
        assertEquals(100, timeline.currentTick());
        timeline.play();
        timeline.setSpeed(0.5);
        // At 0.5x the first server tick stays on 100, and the second crosses to 101.
        assertEquals(100, timeline.advanceOneServerTick().tick());
        var crossing = timeline.advanceOneServerTick();
        assertEquals(101, crossing.tick());
        timeline.setSpeed(4.0);
        // From 101, seeking 6 lands on 107 and pauses playback.
        timeline.seekTicks(6);
        assertEquals(PlaybackState.PAUSED, timeline.state());
        timeline.play();
        // At 4x one server tick covers 108 to 111, and it still returns the event recorded at 110.
        assertEquals(List.of(110L), timeline.advanceOneServerTick().events().stream().map(event -> event.tick()).toList(),
                "events of the skipped ticks are kept");
        // The single actor, recorded at tick 104, is still in the snapshot.
        assertEquals(1, timeline.snapshot().actors().size());
        // Seeking past the end clamps to the last frame, 139, and marks playback finished.
        timeline.seekTicks(1000);
        assertEquals(PlaybackState.FINISHED, timeline.state());
        assertEquals(139, timeline.currentTick());
        assertTrue(timeline.finished());
        // 0.5 and 4.0 are accepted, but 1.5 is refused with an IllegalArgumentException.
        assertThrowsIllegal(() -> timeline.setSpeed(1.5));
    }

    private static void assertThrowsIllegal(Runnable action) {
        org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class, action::run);
    }
}
