/*
 * Opens the paged replay browser for a player. It queries persistence asynchronously, returns to
 * the server main thread, and builds a slot model from the page, the query and the player's
 * permissions. It then fills a 54-slot inventory with one head per replay and a bottom row of
 * controls. Each call stores a new request number per player, so only that player's latest request
 * may open a menu. The last model per player is kept and returned by model(player).
 */
package com.elralio.gui;

import com.elralio.capture.ReplayPersistence;
import com.elralio.storage.ReplayMetadata;
import com.elralio.storage.ReplayPage;
import com.elralio.storage.ReplayQuery;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

public final class ReplayBrowserMenu {
    /**
     * Dates are shown in the server's default time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault());
    private final Plugin plugin;
    private final ReplayPersistence persistence;
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Newest request number per player UUID; each open overwrites the entry rather than removing
     * it.
     */
    private final Map<UUID, Long> requests = new HashMap<>();
    /**
     * Model behind each player's most recent browser, replaced on every successful load.
     */
    private final Map<UUID, ReplayBrowserModel> models = new HashMap<>();

    public ReplayBrowserMenu(Plugin plugin, ReplayPersistence persistence) {
        this.plugin = plugin;
        this.persistence = persistence;
    }

    public void open(Player player, ReplayQuery query) {
        // The number is recorded before the query starts, so a second open while the first is
        // pending causes the first result to be dropped.
        long request = sequence.incrementAndGet();
        requests.put(player.getUniqueId(), request);
        // Completion may happen off the main thread, so all inventory work is scheduled back onto
        // the server thread with runTask.
        persistence.query(query).whenComplete((page, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            // Drop results for offline players or superseded requests.
            if (!player.isOnline() || requests.getOrDefault(player.getUniqueId(), -1L) != request) {
                return;
            }
            if (error != null) {
                player.sendMessage(Component.text("Elralio could not load the replay browser."));
                plugin.getLogger().severe("Could not query replays: " + error.getMessage());
                return;
            }
            // The model decides which controls are enabled, and the rendering below reads it
            // instead of checking permissions again.
            ReplayBrowserModel model = ReplayBrowserModel.from(page, query, player::hasPermission);
            models.put(player.getUniqueId(), model);
            Inventory inventory = Bukkit.createInventory(
                new ReplayMenuHolder(ReplayMenuHolder.Type.BROWSER, query, null),
                ReplayBrowserModel.SIZE,
                Component.text("Elralio Replays - Page " + (query.page() + 1)));
            // Only slots holding a replay get an item, so empty entry slots stay blank; index
            // copies slot because the lambda needs an effectively final variable.
            for (int slot = 0; slot < ReplayBrowserModel.ENTRY_SLOTS; slot++) {
                int index = slot;
                model.slots().get(slot).replay().ifPresent(replay -> inventory.setItem(index, replayHead(replay)));
            }
            // Previous, refresh, page, help, close and next are always drawn and only their labels
            // change, while the filter buttons are drawn only when the model enables them.
            inventory.setItem(45, control(Material.ARROW, page.hasPrevious() ? "Previous page" : "No previous page"));
            if (model.slots().get(46).enabled()) {
                inventory.setItem(46, control(Material.HOPPER, "Trigger: " + query.trigger().map(Enum::name).orElse("ALL")));
            }
            if (model.slots().get(47).enabled()) {
                inventory.setItem(47, control(Material.COMPARATOR, "Status: " + query.status().map(Enum::name).orElse("ALL")));
            }
            if (model.slots().get(48).enabled()) {
                inventory.setItem(48, control(Material.BARRIER, "Clear filters"));
            }
            inventory.setItem(49, control(Material.SUNFLOWER, "Refresh"));
            // Pages are zero-based in the query, so page 0 of 3 is shown as 1 / 3.
            inventory.setItem(50, control(Material.PAPER, "Page " + (query.page() + 1) + " / " + page.totalPages()));
            inventory.setItem(51, control(Material.BOOK, "Help: left watch, right details, shift-right delete"));
            inventory.setItem(52, control(Material.OAK_DOOR, "Close"));
            inventory.setItem(53, control(Material.SPECTRAL_ARROW, page.hasNext() ? "Next page" : "No next page"));
            player.openInventory(inventory);
        }));
    }

    public ReplayBrowserModel model(Player player) {
        return models.get(player.getUniqueId());
    }

    private ItemStack replayHead(ReplayMetadata replay) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(replay.targetId()));
        meta.displayName(Component.text("#" + replay.id() + " - " + replay.targetName()));
        // A null reporter is shown as Automatic, and duration converts ticks at 20 per second, so
        // 600 ticks reads 30.0s.
        meta.lore(List.of(
            Component.text("Reason: " + replay.reason()),
            Component.text("Reporter: " + (replay.reporterName() == null ? "Automatic" : replay.reporterName())),
            Component.text("Date: " + DATE.format(replay.createdAt())),
            Component.text("Duration: " + String.format("%.1fs", replay.durationTicks() / 20.0D)),
            Component.text("Trigger: " + replay.trigger()),
            Component.empty(),
            Component.text("Left-click: watch"),
            Component.text("Right-click: details"),
            Component.text("Shift-right-click: delete")));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack control(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        item.setItemMeta(meta);
        return item;
    }
}
