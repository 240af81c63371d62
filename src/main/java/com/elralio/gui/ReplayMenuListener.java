/*
 * Handles clicks in the replay menus. Every click and drag in an inventory held by a
 * ReplayMenuHolder is cancelled. The delete-confirmation menu then acts on two fixed slots, while
 * the browser menu turns each click into an action through ReplayClick.resolve. Browser navigation
 * builds a new ReplayQuery and reopens the browser. Watch, details and delete go through
 * ReplayPersistence futures, and their callbacks pass through sync so that player and inventory
 * calls run on the server's main thread. Watching hands the loaded data to
 * ReplaySessionManager.start.
 */
package com.elralio.gui;

import com.elralio.capture.ReplayPersistence;
import com.elralio.replay.ReplaySessionManager;
import com.elralio.storage.ReplayMetadata;
import com.elralio.storage.ReplayQuery;
import com.elralio.storage.ReplayStatus;
import com.elralio.storage.ReplayTrigger;

import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.Plugin;

public final class ReplayMenuListener implements Listener {

  private final Plugin plugin;
  private final ReplayPersistence persistence;
  private final ReplaySessionManager sessions;
  /**
   * The browser is passed in and also supplies the per-player model that onClick resolves slots
   * against; the details and delete menus are created by this listener.
   */
  private final ReplayBrowserMenu browser;
  private final ReplayDetailsMenu details = new ReplayDetailsMenu();
  private final ReplayDeleteMenu delete = new ReplayDeleteMenu();

  public ReplayMenuListener(
      Plugin plugin,
      ReplayPersistence persistence,
      ReplaySessionManager sessions,
      ReplayBrowserMenu browser) {
    this.plugin = plugin;
    this.persistence = persistence;
    this.sessions = sessions;
    this.browser = browser;
  }

  @EventHandler
  public void onDrag(InventoryDragEvent event) {
    // The holder check looks at the top inventory, so any drag while a replay menu is open is
    // cancelled, even one that covers only the player's own slots.
    if (event.getInventory().getHolder() instanceof ReplayMenuHolder) {
      event.setCancelled(true);
    }
  }

  @EventHandler
  public void onClick(InventoryClickEvent event) {
    if (!(event.getInventory().getHolder() instanceof ReplayMenuHolder holder)) {
      return;
    }
    if (!(event.getWhoClicked() instanceof Player player)) {
      return;
    }
    // Cancelling before the clicked-inventory check also blocks shift-clicks from the player's
    // inventory and clicks outside the window.
    event.setCancelled(true);
    // Only clicks on the menu itself carry an action, so the raw slot numbers below always index
    // the top inventory.
    if (event.getClickedInventory() != event.getInventory()) {
      return;
    }
    if (holder.type() == ReplayMenuHolder.Type.DELETE_CONFIRM) {
      // Slot 11 confirms and needs the delete permission; without it the click does nothing and
      // the menu stays open. Slot 15 just closes the menu.
      if (event.getRawSlot() == 11 && player.hasPermission("elralio.replay.delete")) {
        long id = holder.replayId();
        player.closeInventory();
        // The menu is already closed, so the result is reported later in chat; success needs both
        // no error and a true result, and anything else prints the failure text.
        persistence
            .delete(id)
            .whenComplete(
                (removed, error) ->
                    sync(
                        () ->
                            player.sendMessage(
                                Component.text(
                                    error == null && removed
                                        ? "Deleted replay #" + id + "."
                                        : "Replay could not be deleted."))));
      } else if (event.getRawSlot() == 15) {
        player.closeInventory();
      }
      return;
    }
    // Other menu types get only the cancel above.
    if (holder.type() != ReplayMenuHolder.Type.BROWSER) {
      return;
    }
    ReplayBrowserModel model = browser.model(player);
    // Without a stored model for this player the slot cannot be resolved, so the click is ignored.
    if (model == null) {
      return;
    }
    // The permission check is passed as a method reference, which lets resolve decide per action
    // whether the player may use it.
    ReplayClick.Result result =
        ReplayClick.resolve(
            event.getRawSlot(), click(event.getClick()), model, player::hasPermission);
    switch (result.action()) {
      // These three actions expect resolve to supply a replay; orElseThrow raises
      // NoSuchElementException if it does not.
      case WATCH -> loadAndWatch(player, result.replay().orElseThrow());
      case DETAILS -> loadAndShow(player, result.replay().orElseThrow());
      case CONFIRM_DELETE -> delete.open(player, result.replay().orElseThrow());
      // Paging back from the first page stays there: max(0, 0 - 1) = 0. Paging forward has no
      // upper bound here.
      case PREVIOUS_PAGE ->
          browser.open(player, withPage(holder.query(), Math.max(0, holder.query().page() - 1)));
      case NEXT_PAGE -> browser.open(player, withPage(holder.query(), holder.query().page() + 1));
      // Changing either filter returns to page 0, because withTrigger and withStatus reset the
      // page.
      case CYCLE_TRIGGER ->
          browser.open(player, withTrigger(holder.query(), nextTrigger(holder.query().trigger())));
      case CYCLE_STATUS ->
          browser.open(player, withStatus(holder.query(), nextStatus(holder.query().status())));
      // The whole query is replaced, so page size and text from the current query are not carried
      // over.
      case CLEAR_FILTERS -> browser.open(player, ReplayQuery.browserPage(0));
      case REFRESH -> browser.open(player, holder.query());
      case HELP ->
          player.sendMessage(
              Component.text(
                  "Replay browser: left-click watch, right-click details, Shift-right-click delete. Filters cycle with left-click."));
      case CLOSE -> player.closeInventory();
      default -> {}
    }
  }

  /**
   * Copies the query with only the page changed, keeping page size, both filters and text.
   */
  private ReplayQuery withPage(ReplayQuery query, int page) {
    return new ReplayQuery(page, query.pageSize(), query.trigger(), query.status(), query.text());
  }

  private ReplayQuery withTrigger(ReplayQuery query, Optional<ReplayTrigger> trigger) {
    return new ReplayQuery(0, query.pageSize(), trigger, query.status(), query.text());
  }

  private ReplayQuery withStatus(ReplayQuery query, Optional<ReplayStatus> status) {
    return new ReplayQuery(0, query.pageSize(), query.trigger(), status, query.text());
  }

  /**
   * Cycles the trigger filter: none, PLAYER_REPORT, STAFF_CAPTURE, ANTICHEAT, then none again; any
   * other trigger constant falls to default and throws IncompatibleClassChangeError.
   */
  private Optional<ReplayTrigger> nextTrigger(Optional<ReplayTrigger> current) {
    // The isEmpty guard comes first, so get() in the later cases never runs on an empty Optional.
    return switch (current) {
      case Optional<ReplayTrigger> ignored when current.isEmpty() ->
          Optional.of(ReplayTrigger.PLAYER_REPORT);
      case Optional<ReplayTrigger> ignored when current.get() == ReplayTrigger.PLAYER_REPORT ->
          Optional.of(ReplayTrigger.STAFF_CAPTURE);
      case Optional<ReplayTrigger> ignored when current.get() == ReplayTrigger.STAFF_CAPTURE ->
          Optional.of(ReplayTrigger.ANTICHEAT);
      case Optional<ReplayTrigger> ignored when current.get() == ReplayTrigger.ANTICHEAT ->
          Optional.empty();
      default -> throw new IncompatibleClassChangeError();
    };
  }

  /**
   * Same cycle for status: none, AVAILABLE, MISSING, CORRUPT, then none; other constants throw.
   */
  private Optional<ReplayStatus> nextStatus(Optional<ReplayStatus> current) {
    return switch (current) {
      case Optional<ReplayStatus> ignored when current.isEmpty() ->
          Optional.of(ReplayStatus.AVAILABLE);
      case Optional<ReplayStatus> ignored when current.get() == ReplayStatus.AVAILABLE ->
          Optional.of(ReplayStatus.MISSING);
      case Optional<ReplayStatus> ignored when current.get() == ReplayStatus.MISSING ->
          Optional.of(ReplayStatus.CORRUPT);
      case Optional<ReplayStatus> ignored when current.get() == ReplayStatus.CORRUPT ->
          Optional.empty();
      default -> throw new IncompatibleClassChangeError();
    };
  }

  private void loadAndWatch(Player player, ReplayMetadata metadata) {
    // The browser closes before loading, so the session starts without the menu in the way.
    player.closeInventory();
    persistence
        .load(metadata.id())
        .whenComplete(
            (data, error) ->
                sync(
                    () -> {
                      // error is tested first because a future that completed exceptionally passes
                      // a null data value.
                      if (error != null || data.isEmpty()) {
                        player.sendMessage(
                            Component.text("Replay #" + metadata.id() + " could not be loaded."));
                        return;
                      }
                      // A failure in start is reported to the player and logged, instead of
                      // escaping into the scheduled task.
                      try {
                        sessions.start(player.getUniqueId(), data.get());
                      } catch (RuntimeException exception) {
                        player.sendMessage(
                            Component.text("Replay could not start: " + exception.getMessage()));
                        plugin.getLogger().severe("Replay start failed: " + exception.getMessage());
                      }
                    }));
  }

  /**
   * Unlike watching, the browser stays open while the data loads.
   */
  private void loadAndShow(Player player, ReplayMetadata metadata) {
    persistence
        .load(metadata.id())
        .whenComplete(
            (data, error) ->
                sync(
                    () -> {
                      if (error != null || data.isEmpty()) {
                        player.sendMessage(
                            Component.text("Replay details could not be loaded."));
                        return;
                      }
                      details.open(player, data.get());
                    }));
  }

  /**
   * Maps Bukkit click types to ReplayClick kinds; every type not listed, for example SHIFT_LEFT or
   * MIDDLE, becomes TRANSFER.
   */
  private ReplayClick.Kind click(ClickType click) {
    if (click == ClickType.SHIFT_RIGHT) {
      return ReplayClick.Kind.SHIFT_RIGHT;
    }
    if (click == ClickType.RIGHT) {
      return ReplayClick.Kind.RIGHT;
    }
    if (click == ClickType.LEFT) {
      return ReplayClick.Kind.LEFT;
    }
    if (click == ClickType.NUMBER_KEY) {
      return ReplayClick.Kind.NUMBER_KEY;
    }
    if (click == ClickType.DOUBLE_CLICK) {
      return ReplayClick.Kind.DOUBLE_CLICK;
    }
    return ReplayClick.Kind.TRANSFER;
  }

  /**
   * Schedules the action on the main server thread for a later tick, which Bukkit requires for
   * player and inventory calls.
   */
  private void sync(Runnable action) {
    Bukkit.getScheduler().runTask(plugin, action);
  }
}
