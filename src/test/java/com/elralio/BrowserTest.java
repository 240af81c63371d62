/*
 * Exercises the replay browser on a test server and checks its click rules in isolation. The first
 * two tests join players, save captures, and run commands and simulated clicks through the
 * ServerTest helpers. They poll with until on the open inventory's title or slot names before
 * asserting. The last test builds ReplayBrowserModel values directly from a ReplayPage and a
 * permission predicate, then asks ReplayClick.resolve what each slot and click kind does.
 */
package com.elralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elralio.gui.ReplayBrowserAction;
import com.elralio.gui.ReplayBrowserModel;
import com.elralio.gui.ReplayClick;
import com.elralio.storage.ReplayPage;
import com.elralio.storage.ReplayQuery;
import com.elralio.storage.ReplayStatus;
import com.elralio.storage.ReplayTrigger;

import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 7 and 8: the chest-menu browser and its clicks. */
class BrowserTest extends ServerTest {
    /**
     * Serializes to plain text so assertions compare bare strings without formatting.
     */
    private static String text(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Waits for a menu with exactly this title, so a menu still open from an earlier step with
     * another title is not taken for the new one.
     */
    private Inventory opened(Player player, String title) {
        until(() -> player.openedInventory() != null && text(player.openedInventory().title()).equals(title));
        return player.openedInventory();
    }

    /**
     * Returns null for an empty slot, so a test can assert that a control or replay head is
     * absent.
     */
    private String name(Inventory menu, int slot) {
        ItemStack item = menu.getItem(slot);
        return item == null ? null : text(item.getItemMeta().displayName());
    }

    @Test
    void browserShowsAHeadPerReplayAndTheControls() {
        Player alex = join("Alex", true);
        join("Bob", false);
        capture("Bob");
        // The capture has no reporter, so the head's lore shows Reporter: Automatic. The duration
        // must have one decimal place.
        run("as Alex /replays");

        Inventory menu = opened(alex, "Elralio Replays - Page 1");
        assertEquals(54, menu.getSize());
        assertEquals("#1 - Bob", name(menu, 0));
        List<String> lore = menu.getItem(0).getItemMeta().lore().stream().map(BrowserTest::text).toList();
        assertEquals("Reason: Manual staff capture", lore.get(0));
        assertEquals("Reporter: Automatic", lore.get(1));
        assertTrue(lore.get(2).startsWith("Date: ") && lore.get(3).matches("Duration: \\d+\\.\\ds"));
        assertEquals("Trigger: STAFF_CAPTURE", lore.get(4));
        // The listed bottom-row slots hold the paging, filter, refresh, page label, help and close
        // controls. On a single page both paging buttons show their disabled names.
        assertEquals(List.of("No previous page", "Trigger: ALL", "Status: ALL", "Refresh", "Page 1 / 1",
                        "Help: left watch, right details, shift-right delete", "Close", "No next page"),
                List.of(45, 46, 47, 49, 50, 51, 52, 53).stream().map(slot -> name(menu, slot)).toList());

        Player bob = server.getPlayerExact("Bob");
        // A player without the search permission gets no trigger filter in slot 46. Passing filter
        // arguments makes the permission message the first chat line.
        run("as Bob /replays", "as Bob /replays 1 all");
        assertNull(name(opened(bob, "Elralio Replays - Page 1"), 46), "filters need elralio.replay.search");
        assertEquals("Advanced replay filters require Elralio Pro permission.", bob.messages().get(0));
    }

    @Test
    void clicksOpenDetailsConfirmDeletesAndDriveTheControls() {
        Player alex = join("Alex", true);
        join("Bob", false);
        capture("Bob");
        capture("Bob");
        run("as Alex /replays");
        opened(alex, "Elralio Replays - Page 1");

        // With two captures the newest is listed first, so slot 1 holds replay #1. A right click
        // opens its details book, whose lore in slot 13 counts frames, actors, events and packets.
        run("click Alex 1 right");
        List<String> book = opened(alex, "Replay #1").getItem(13).getItemMeta().lore().stream().map(BrowserTest::text).toList();
        assertEquals("Reason: Manual staff capture", book.get(0));
        assertTrue(book.get(1).matches("Frames: [1-9]\\d*") && book.get(2).startsWith("Nearby actors: ")
                && book.get(3).startsWith("Events: ") && book.get(4).startsWith("Packets: "));

        run("as Alex /replays");
        opened(alex, "Elralio Replays - Page 1");
        // The first delete confirmation is cancelled with slot 15, which only closes the menu. The
        // file is removed only after the second confirmation at slot 11, and replay #1's file
        // stays.
        run("click Alex 0 shift-right");
        assertEquals("Delete replay #2", name(opened(alex, "Delete replay #2?"), 11));
        run("click Alex 15");
        assertNull(alex.openedInventory());
        run("as Alex /replays");
        opened(alex, "Elralio Replays - Page 1");
        run("click Alex 0 shift-right");
        opened(alex, "Delete replay #2?");
        run("click Alex 11");
        assertEquals("Deleted replay #2.", await(alex.messages(), "Deleted"));
        assertFalse(Files.exists(data().resolve("replays").resolve("000002.cvr")));
        assertTrue(Files.exists(data().resolve("replays").resolve("000001.cvr")));

        run("as Alex /replays");
        opened(alex, "Elralio Replays - Page 1");
        // Slot 46 cycles the trigger filter and 47 the status filter. With only staff captures,
        // the PLAYER_REPORT filter leaves slot 0 empty. Slot 48 then clears both filters and the
        // replay comes back.
        run("click Alex 46");
        until(() -> "Trigger: PLAYER_REPORT".equals(name(alex.openedInventory(), 46)));
        assertNull(name(alex.openedInventory(), 0), "no player reports");
        run("click Alex 47");
        until(() -> "Status: AVAILABLE".equals(name(alex.openedInventory(), 47)));
        run("click Alex 48");
        until(() -> "#1 - Bob".equals(name(alex.openedInventory(), 0)));
        assertEquals("Trigger: ALL", name(alex.openedInventory(), 46));
        // Refresh, then help. Help answers with a chat line, checked as the last message.
        run("click Alex 49", "click Alex 51");
        assertTrue(alex.messages().get(alex.messages().size() - 1).startsWith("Replay browser: left-click watch"));
        // A drag event inside the browser must come back cancelled from the listener.
        InventoryDragEvent drag = new InventoryDragEvent(alex, alex.openedInventory());
        server.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
        run("click Alex 52");
        assertNull(alex.openedInventory());

        run("as Alex /replays");
        opened(alex, "Elralio Replays - Page 1");
        // A plain left click on a replay head starts watching. The test sees this as the viewer's
        // game mode becoming CREATIVE.
        run("click Alex 0");
        until(() -> alex.getGameMode() == GameMode.CREATIVE);
    }

    @Test
    void clickRulesFollowSlotsPermissionsAndPages() {
        var replay = sample(1, Instant.now()).metadata();
        // Three matching replays, one shown per page, so both paging directions exist. The model's
        // predicate denies only the delete permission.
        ReplayQuery secondPage = new ReplayQuery(1, 1, Optional.of(ReplayTrigger.ANTICHEAT), Optional.empty(), Optional.empty());
        ReplayBrowserModel model = ReplayBrowserModel.from(new ReplayPage(secondPage, List.of(replay), 3), secondPage,
                permission -> !permission.equals("elralio.replay.delete"));

        assertEquals(ReplayBrowserAction.WATCH, ReplayClick.resolve(0, ReplayClick.Kind.LEFT, model, p -> true).action());
        assertEquals(Optional.of(replay), ReplayClick.resolve(0, ReplayClick.Kind.RIGHT, model, p -> true).replay());
        // Shift-right on a replay resolves to NONE when the predicate passed to resolve denies
        // delete. A double click, and the empty slot 1, do nothing.
        assertEquals(ReplayBrowserAction.NONE, ReplayClick.resolve(0, ReplayClick.Kind.SHIFT_RIGHT, model,
                permission -> !permission.equals("elralio.replay.delete")).action());
        assertEquals(ReplayBrowserAction.NONE, ReplayClick.resolve(0, ReplayClick.Kind.DOUBLE_CLICK, model, p -> true).action());
        assertEquals(ReplayBrowserAction.NONE, ReplayClick.resolve(1, ReplayClick.Kind.LEFT, model, p -> true).action());
        assertEquals(ReplayBrowserAction.PREVIOUS_PAGE, ReplayClick.resolve(45, ReplayClick.Kind.RIGHT, model, p -> true).action());
        assertEquals(ReplayBrowserAction.NEXT_PAGE, ReplayClick.resolve(53, ReplayClick.Kind.LEFT, model, p -> true).action());
        // Slot 48 clears filters. The page label at 50 and slot 54, past the 54-slot menu, both
        // resolve to NONE rather than failing.
        assertEquals(ReplayBrowserAction.CLEAR_FILTERS, ReplayClick.resolve(48, ReplayClick.Kind.LEFT, model, p -> true).action());
        assertEquals(ReplayBrowserAction.NONE, ReplayClick.resolve(50, ReplayClick.Kind.LEFT, model, p -> true).action());
        assertEquals(ReplayBrowserAction.NONE, ReplayClick.resolve(54, ReplayClick.Kind.LEFT, model, p -> true).action());

        // On the last page with every permission denied, next page is disabled, and so are both
        // the trigger filter and clear-filters slots.
        ReplayQuery lastPage = new ReplayQuery(2, 1, Optional.empty(), Optional.of(ReplayStatus.MISSING), Optional.empty());
        ReplayBrowserModel unfiltered = ReplayBrowserModel.from(new ReplayPage(lastPage, List.of(), 3), lastPage,
                permission -> false);
        assertFalse(unfiltered.slots().get(53).enabled());
        assertFalse(unfiltered.slots().get(46).enabled() || unfiltered.slots().get(48).enabled());
    }
}
