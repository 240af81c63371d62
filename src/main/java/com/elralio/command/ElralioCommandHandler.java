/*
 * Handles the report, replays and replay commands and their tab completion for a Bukkit plugin.
 * Each command checks its arguments and permissions on the calling thread, then passes the work to
 * capture, persistence, session or license services that return futures. Every future's callback
 * goes through runSync, so replies are sent on the server main thread. The license subcommand
 * exists only when a license admin object is supplied. Completion and dispatch build the same
 * option list, so the suggestions match what can actually run. A report's cooldown is checked
 * before its capture starts.
 */
package com.elralio.command;

import com.elralio.capture.CaptureService;
import com.elralio.capture.ReplayPersistence;
import com.elralio.edition.ProAdminActions;
import com.elralio.gui.ReplayBrowserMenu;
import com.elralio.gui.ReplayBrowserModel;
import com.elralio.replay.ReplaySessionManager;
import com.elralio.replay.StopReason;
import com.elralio.report.CooldownResult;
import com.elralio.report.ReportCooldowns;
import com.elralio.storage.ReplayMetadata;
import com.elralio.storage.ReplayQuery;
import com.elralio.storage.ReplayStatus;
import com.elralio.storage.ReplayTrigger;
import com.elralio.support.SupportMessage;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ElralioCommandHandler implements CommandExecutor, TabCompleter {
    /**
     * Subcommands of /replay, each with the permission it needs. handleReplay matches values
     * ignoring case and dispatches the first match, so the values must stay unique.
     */
    private static final List<CommandOption> REPLAY_OPTIONS = List.of(
            new CommandOption("watch", "elralio.replay.watch"),
            new CommandOption("info", "elralio.replay.info"),
            new CommandOption("save", "elralio.replay.save"),
            new CommandOption("delete", "elralio.replay.delete"),
            new CommandOption("stop", "elralio.replay.stop"),
            new CommandOption("rebuild", "elralio.replay.rebuild"),
            new CommandOption("support", "elralio.support"),
            new CommandOption("reload", "elralio.reload"));
    /**
     * Added to the replay options only when licenseAdmin is non-null, so without it the license
     * subcommand is neither suggested nor runnable.
     */
    private static final CommandOption LICENSE_OPTION =
            new CommandOption("license", "elralio.license.admin");
    /**
     * These are suggestions for the second /report argument only; handleReport accepts any free
     * text as the reason.
     */
    private static final List<String> REPORT_REASONS =
            List.of("KillAura", "Reach", "Fly", "Speed", "Other");

    private final Server server;
    private final CompletionEngine completionEngine;
    private final JavaPlugin plugin;
    private final CaptureService captureService;
    private final ReplayPersistence persistence;
    /**
     * Consulted for each reporter and target pair before a player-report capture starts.
     */
    private final ReportCooldowns reportCooldowns;
    private final ReplaySessionManager sessions;
    private final ReplayBrowserMenu browser;
    /**
     * May be null; null disables the license subcommand in completion, in dispatch and in
     * handleLicense.
     */
    private final ProAdminActions licenseAdmin;

    public ElralioCommandHandler(
            Server server,
            CompletionEngine completionEngine,
            JavaPlugin plugin,
            CaptureService captureService,
            ReplayPersistence persistence,
            ReplaySessionManager sessions,
            ReplayBrowserMenu browser,
            ProAdminActions licenseAdmin,
            ReportCooldowns reportCooldowns) {
        this.server = server;
        this.completionEngine = completionEngine;
        this.plugin = plugin;
        this.captureService = captureService;
        this.persistence = persistence;
        this.sessions = sessions;
        this.browser = browser;
        this.licenseAdmin = licenseAdmin;
        this.reportCooldowns = reportCooldowns;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Dispatch uses the registered command name, not the alias that was typed, so every alias
        // reaches the same handler. Returning false for an unknown name makes Bukkit show the
        // command's usage.
        return switch (command.getName().toLowerCase()) {
            case "report" -> handleReport(sender, args);
            case "replays" -> handleReplays(sender, args);
            case "replay" -> handleReplay(sender, args);
            default -> false;
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(
            @NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Each branch returns suggestions only for the argument position being typed. Positions
        // with no suggestions fall through to the empty list at the end instead of returning null,
        // because null would make Bukkit offer player names.
        if (command.getName().equalsIgnoreCase("report")) {
            if (args.length == 1) {
                // Offers online players other than the sender and anyone holding elralio.bypass,
                // since handleReport rejects bypass holders anyway.
                return completionEngine.completeValues(args[0], eligiblePlayerNames(sender));
            }
            if (args.length == 2) {
                return completionEngine.completeValues(args[1], REPORT_REASONS);
            }
        }

        if (command.getName().equalsIgnoreCase("replay")) {
            if (args.length == 1) {
                // Built the same way as in handleReplay, so the suggested subcommands match the
                // set that can be dispatched. completeOptions then hides the ones the sender lacks
                // permission for.
                List<CommandOption> options = licenseAdmin == null
                        ? REPLAY_OPTIONS
                        : Stream.concat(
                                        REPLAY_OPTIONS.stream(), Stream.of(LICENSE_OPTION))
                                .toList();
                return completionEngine.completeOptions(
                        args[0], options, sender::hasPermission);
            }
            if (args.length == 2
                    && args[0].equalsIgnoreCase("license")
                    && licenseAdmin != null
                    && sender.hasPermission("elralio.license.admin")) {
                return completionEngine.completeValues(args[1], List.of("status", "deactivate"));
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("save") && sender.hasPermission("elralio.replay.save")) {
                return completionEngine.completeValues(args[1], eligiblePlayerNames(sender));
            }
            // The subcommand is lowercased before the lookup, so "Watch" or "INFO" also gets
            // replay ID suggestions.
            if (args.length == 2 && List.of("watch", "info", "delete").contains(args[0].toLowerCase())) {
                return completionEngine.completeValues(args[1], persistence.replayIdSuggestions());
            }
        }
        if (command.getName().equalsIgnoreCase("replays")) {
            if (args.length == 1) {
                // Only page 1 is suggested; handleReplays accepts any positive page number.
                return completionEngine.completeValues(args[0], List.of("1"));
            }
            // Filter arguments after the page need the same search permission that handleReplays
            // checks, so a sender without it gets no suggestions.
            if (!sender.hasPermission("elralio.replay.search")) {
                return List.of();
            }
            if (args.length == 2) {
                // Lowercase words that handleReplays uppercases into enum constants, plus all,
                // which means no trigger filter.
                return completionEngine.completeValues(
                        args[1], List.of("all", "player_report", "staff_capture", "anticheat"));
            }
            if (args.length == 3) {
                // Status words, converted the same way as the trigger words; all leaves status
                // unfiltered.
                return completionEngine.completeValues(
                        args[2], List.of("all", "available", "missing", "corrupt"));
            }
        }
        return List.of();
    }

    /**
     * Validates the target, applies the cooldown, then starts an asynchronous capture. The sender
     * hears "accepted" at once and gets the outcome later on the main thread.
     */
    private boolean handleReport(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /report <player> <reason>"));
            return true;
        }
        // Looks up online players by exact name only. Partial or offline names give null and
        // receive the same rejection message as bypass holders.
        Player target = server.getPlayerExact(args[0]);
        if (target == null || target.hasPermission("elralio.bypass")) {
            sender.sendMessage(Component.text("That player cannot be reported."));
            return true;
        }
        // Players are keyed by UUID. Any other sender gets "console:" plus its name, so a
        // non-player key never collides with a player UUID string.
        String reporterKey =
                sender instanceof Player player ? player.getUniqueId().toString() : "console:" + sender.getName();
        // Checked before any capture work, so a refused report starts nothing.
        CooldownResult cooldown =
                reportCooldowns.tryAcquire(reporterKey, target.getUniqueId(), Instant.now());
        if (!cooldown.allowed()) {
            sender.sendMessage(Component.text("Please wait " + cooldown.remainingSeconds()
                    + " seconds before submitting that report."));
            return true;
        }
        // Everything after the player name becomes the reason, e.g. /report Target Fly hacks gives
        // "Fly hacks".
        String reason = String.join(" ", List.of(args).subList(1, args.length));
        captureService
                .capture(target, sender, reason, ReplayTrigger.PLAYER_REPORT)
                .whenComplete((metadata, error) -> runSync(() -> {
                    if (error == null) {
                        sender.sendMessage(
                                Component.text("Report saved as replay #" + metadata.id() + "."));
                    } else {
                        sender.sendMessage(
                                Component.text("Elralio could not save that report. Check the console."));
                        plugin.getLogger().severe("Failed to save player report: " + error.getMessage());
                    }
                }));
        // Sent directly, while the result message is queued by runTask for a later tick, so this
        // message arrives first.
        sender.sendMessage(Component.text("Report accepted. Recording the configured post-capture window."));
        return true;
    }

    /**
     * Parses an optional one-based page and, for senders with the search permission, trigger,
     * status and free-text filters. Players see the results in the GUI browser; other senders get
     * chat lines.
     */
    private boolean handleReplays(CommandSender sender, String[] args) {
        int page = 0;
        if (args.length > 0) {
            try {
                // Converted to zero-based: "1" becomes page 0. "0" or "-3" become negative and are
                // rejected through the same catch as non-numbers.
                page = Integer.parseInt(args[0]) - 1;
                if (page < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException exception) {
                sender.sendMessage(Component.text("Replay pages must be positive numbers."));
                return true;
            }
        }
        Optional<ReplayTrigger> trigger = Optional.empty();
        Optional<ReplayStatus> status = Optional.empty();
        Optional<String> text = Optional.empty();
        // Any argument after the page needs the search permission, even the literal word all.
        if (args.length > 1) {
            if (!sender.hasPermission("elralio.replay.search")) {
                sender.sendMessage(Component.text("Advanced replay filters require Elralio Pro permission."));
                return true;
            }
            try {
                // all leaves a filter empty. Other words are uppercased with Locale.ROOT, so
                // player_report becomes PLAYER_REPORT. An unknown word makes valueOf throw
                // IllegalArgumentException, which the catch below reports as a usage error.
                if (!args[1].equalsIgnoreCase("all")) {
                    trigger = Optional.of(ReplayTrigger.valueOf(
                            args[1].toUpperCase(Locale.ROOT)));
                }
                if (args.length > 2 && !args[2].equalsIgnoreCase("all")) {
                    status = Optional.of(ReplayStatus.valueOf(
                            args[2].toUpperCase(Locale.ROOT)));
                }
            } catch (IllegalArgumentException exception) {
                sender.sendMessage(Component.text(
                        "Usage: /replays [page] [all|player_report|staff_capture|anticheat]"
                                + " [all|available|missing|corrupt] [search]"));
                return true;
            }
            // Arguments from the fourth onward are joined with single spaces into the search text.
            // Reaching them requires both filter words to be present.
            if (args.length > 3) {
                text = Optional.of(String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
            }
        }
        // The page size is the browser model's entry slot count, so console listings page the same
        // way as the GUI.
        var query = new ReplayQuery(page, ReplayBrowserModel.ENTRY_SLOTS, trigger, status, text);
        if (sender instanceof Player player) {
            browser.open(player, query);
            return true;
        }
        persistence.query(query).whenComplete((result, error) -> runSync(() -> {
            if (error != null) {
                sender.sendMessage(Component.text("Elralio could not load replay metadata."));
                return;
            }
            // Any empty result page gets this single message, with no page header.
            if (result.entries().isEmpty()) {
                sender.sendMessage(Component.text("No saved replays."));
                return;
            }
            // Adds 1 to the zero-based query page to show it one-based again.
            sender.sendMessage(Component.text(
                    "Elralio replays - page " + (query.page() + 1) + "/" + result.totalPages() + ":"));
            result.entries()
                    .forEach(replay -> sender.sendMessage(Component.text("#" + replay.id() + " "
                            + replay.targetName()
                            + " - "
                            + replay.reason())));
        }));
        return true;
    }

    /**
     * With no arguments, lists the subcommands the sender may use. Otherwise it resolves the first
     * argument to an option, checks that option's permission and dispatches.
     */
    private boolean handleReplay(CommandSender sender, String[] args) {
        if (args.length == 0) {
            List<CommandOption> options = licenseAdmin == null
                    ? REPLAY_OPTIONS
                    : Stream.concat(REPLAY_OPTIONS.stream(), Stream.of(LICENSE_OPTION))
                            .toList();
            // An empty prefix matches every option, so this is the full list the sender is
            // permitted, sorted ignoring case.
            List<String> available =
                    completionEngine.completeOptions("", options, sender::hasPermission);
            sender.sendMessage(Component.text("Available replay commands: " + String.join(", ", available)));
            return true;
        }

        // The license option joins the lookup only when licenseAdmin is non-null, matching the
        // completion list. Matching ignores case.
        CommandOption selected = Stream.concat(
                        REPLAY_OPTIONS.stream(), licenseAdmin == null ? Stream.empty() : Stream.of(LICENSE_OPTION))
                .filter(option -> option.value().equalsIgnoreCase(args[0]))
                .findFirst()
                .orElse(null);
        // Unknown words and denied subcommands get the same reply.
        if (selected == null || !sender.hasPermission(selected.permission())) {
            sender.sendMessage(Component.text("You do not have access to that replay command."));
            return true;
        }

        // Switches on the lowercase value of the matched option, not the typed argument, so
        // /replay WATCH still reaches watchReplay.
        switch (selected.value()) {
            case "watch" -> watchReplay(sender, args);
            case "save" -> saveManualCapture(sender, args);
            case "info" -> showReplayInfo(sender, args);
            case "delete" -> deleteReplay(sender, args);
            case "stop" -> stopReplay(sender);
            case "rebuild" -> rebuildIndex(sender);
            case "support" -> sender.sendMessage(SupportMessage.component());
            case "license" -> handleLicense(sender, args);
            case "reload" -> {
                plugin.reloadConfig();
                sender.sendMessage(Component.text("Elralio configuration reloaded."));
            }
            // Reached only if an option is added to the lists without a matching case here.
            default -> sender.sendMessage(Component.text("Unknown replay action."));
        }
        return true;
    }

    /**
     * Shows status when no action is given or the action is status. Only deactivate makes an
     * asynchronous call.
     */
    private void handleLicense(CommandSender sender, String[] args) {
        // Guards direct calls; dispatch reaches this method only when the license option was
        // selectable.
        if (licenseAdmin == null) {
            sender.sendMessage(Component.text("License management is only available in Elralio Pro."));
            return;
        }
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            sender.sendMessage(Component.text("Elralio Pro license: " + licenseAdmin.status()));
            return;
        }
        if (!args[1].equalsIgnoreCase("deactivate")) {
            sender.sendMessage(Component.text("Usage: /replay license <status|deactivate>"));
            return;
        }
        // Success is reported only when the future completed without error and returned true. A
        // false result and an exception share the failure message.
        licenseAdmin.deactivate().whenComplete((deactivated, error) -> runSync(() -> sender.sendMessage(Component.text(
                error == null && deactivated
                        ? "This Elralio installation was deactivated. The activation slot is now free."
                        : "The installation could not be deactivated."))));
    }

    /**
     * Requires a player sender, parses the ID and loads the replay asynchronously. It then starts
     * a session for that player on the main thread.
     */
    private void watchReplay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only a player can watch a replay."));
            return;
        }
        Long id = parseReplayId(sender, args);
        if (id == null) {
            return;
        }
        sender.sendMessage(Component.text("Loading replay #" + id + "..."));
        persistence.load(id).whenComplete((data, error) -> runSync(() -> {
            // A load error and an empty Optional get the same message.
            if (error != null || data.isEmpty()) {
                sender.sendMessage(Component.text("Replay #" + id + " was not found or could not be read."));
                return;
            }
            // start runs inside the scheduled task, so its RuntimeException must be caught here.
            // Without this catch the failure would never reach the sender.
            try {
                sessions.start(player.getUniqueId(), data.get());
            } catch (RuntimeException exception) {
                sender.sendMessage(Component.text("Replay could not start: " + exception.getMessage()));
                plugin.getLogger().severe("Replay start failed: " + exception.getMessage());
            }
        }));
    }

    private void stopReplay(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only a player can stop their replay session."));
            return;
        }
        // Checked first, so a player without a session gets a message instead of a stop call.
        if (!sessions.isWatching(player.getUniqueId())) {
            sender.sendMessage(Component.text("You are not watching a replay."));
            return;
        }
        sessions.stop(player.getUniqueId(), StopReason.COMMAND);
        sender.sendMessage(Component.text("Replay stopped."));
    }

    private void rebuildIndex(CommandSender sender) {
        sender.sendMessage(Component.text("Rebuilding the replay index..."));
        // The counts come from the report returned by persistence.rebuild and are printed only
        // when no error occurred.
        persistence.rebuild().whenComplete((report, error) -> runSync(() -> {
            if (error != null) {
                sender.sendMessage(Component.text("Replay index rebuild failed."));
                return;
            }
            sender.sendMessage(Component.text("Replay index rebuilt: " + report.inserted() + " inserted, "
                    + report.deleted() + " removed, " + report.failed() + " failed."));
        }));
    }

    /**
     * Applies the same target checks as a report but no cooldown. The reason is any words after
     * the player name, or a fixed default.
     */
    private void saveManualCapture(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /replay save <player>"));
            return;
        }
        Player target = server.getPlayerExact(args[1]);
        if (target == null || target.hasPermission("elralio.bypass")) {
            sender.sendMessage(Component.text("That player cannot be captured."));
            return;
        }
        // e.g. /replay save Target spam bot gives "spam bot", while /replay save Target gives
        // "Manual staff capture".
        String reason = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : "Manual staff capture";
        captureService
                .capture(target, sender, reason, ReplayTrigger.STAFF_CAPTURE)
                .whenComplete((metadata, error) -> runSync(() -> sender.sendMessage(Component.text(error == null
                        ? "Manual capture saved as replay #" + metadata.id() + "."
                        : "Elralio could not save that capture."))));
        // Sent at once; the saved replay ID follows once the capture future completes.
        sender.sendMessage(Component.text("Manual capture started."));
    }

    private void showReplayInfo(CommandSender sender, String[] args) {
        Long id = parseReplayId(sender, args);
        if (id == null) {
            return;
        }
        // find yields an Optional, so a missing record and a lookup error share the not-found
        // message.
        persistence.find(id).whenComplete((metadata, error) -> runSync(() -> {
            if (error != null || metadata.isEmpty()) {
                sender.sendMessage(Component.text("Replay #" + id + " was not found."));
                return;
            }
            ReplayMetadata replay = metadata.get();
            sender.sendMessage(Component.text("Replay #" + replay.id()));
            sender.sendMessage(Component.text("Target: " + replay.targetName()));
            sender.sendMessage(Component.text("Reason: " + replay.reason()));
            sender.sendMessage(Component.text("Trigger: " + replay.trigger()));
            sender.sendMessage(Component.text("Duration: " + replay.durationTicks() + " ticks"));
        }));
    }

    private void deleteReplay(CommandSender sender, String[] args) {
        Long id = parseReplayId(sender, args);
        if (id == null) {
            return;
        }
        // A false result and an error both read as not found.
        persistence.delete(id).whenComplete((deleted, error) -> runSync(() -> sender.sendMessage(Component.text(
                error == null && deleted ? "Deleted replay #" + id + "." : "Replay #" + id + " was not found."))));
    }

    /**
     * Reads the ID from the second argument. On a missing or non-numeric ID it tells the sender
     * why and returns null, so callers only need to return on null. E.g. /replay info 12 gives 12,
     * and /replay info x gives null.
     */
    private Long parseReplayId(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("A replay ID is required."));
            return null;
        }
        try {
            return Long.parseLong(args[1]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(Component.text("Replay IDs must be numbers."));
            return null;
        }
    }

    /**
     * Schedules the action on the server main thread for the next tick. Future callbacks use this
     * before calling the Bukkit API from what may be another thread.
     */
    private void runSync(Runnable action) {
        server.getScheduler().runTask(plugin, action);
    }

    /**
     * Excludes the sender, compared by UUID, only when the sender is a player. Console completion
     * therefore lists every online player without elralio.bypass.
     */
    private List<String> eligiblePlayerNames(CommandSender sender) {
        return server.getOnlinePlayers().stream()
                .filter(player -> !(sender instanceof Player senderPlayer)
                        || !player.getUniqueId().equals(senderPlayer.getUniqueId()))
                .filter(player -> !player.hasPermission("elralio.bypass"))
                .map(Player::getName)
                .toList();
    }
}
