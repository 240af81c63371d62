/*
 * Bootstraps the plugin: it loads and validates the config, starts the rolling recorder and packet
 * listener, opens the replay index and file store, then wires capture, replay sessions, menus and
 * commands around them. A main-thread timer runs every tick and drives both recording samples and
 * replay playback. An optional async task purges old replays once a day. If config or storage
 * setup fails, the plugin disables itself and returns early, which leaves later fields null;
 * onDisable handles that. Protected hooks supply the capabilities, recording policy, admin actions
 * and inspector, so a subclass can replace them.
 */
package com.elralio;

import com.elralio.capture.CaptureService;
import com.elralio.capture.ReplayPersistence;
import com.elralio.command.ElralioCommandHandler;
import com.elralio.command.CompletionEngine;
import com.elralio.config.ElralioConfig;
import com.elralio.config.ConfigMigrator;
import com.elralio.edition.ProAdminActions;
import com.elralio.edition.RecordingPolicy;
import com.elralio.edition.ReplayCapabilities;
import com.elralio.edition.ReplayInspector;
import com.elralio.gui.ReplayBrowserMenu;
import com.elralio.gui.ReplayMenuListener;
import com.elralio.recording.PacketEvidenceListener;
import com.elralio.recording.RecorderManager;
import com.elralio.replay.ReplaySessionManager;
import com.elralio.replay.ReplayToolbar;
import com.elralio.replay.StopReason;
import com.elralio.replay.packet.PacketReplayRenderer;
import com.elralio.replay.paper.PaperViewerGateway;
import com.elralio.replay.paper.ReplayControlListener;
import com.elralio.replay.paper.ReplayLifecycleListener;
import com.elralio.report.ReportCooldowns;
import com.elralio.storage.ReplayIndex;
import com.elralio.support.SupportJoinListener;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fields are assigned only in onEnable and stay null if startup stops early, which is why
 * onDisable checks each one before use.
 */
public class ElralioPlugin extends JavaPlugin {
    private RecorderManager recorderManager;
    private ReplayPersistence replayPersistence;
    private ReplaySessionManager replaySessions;
    private PacketEvidenceListener packetEvidenceListener;
    private CaptureService captureService;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so the migrator and loader below always
        // have a file to read.
        saveDefaultConfig();
        ConfigMigrator.migrate(this);

        final ElralioConfig config;
        try {
            // Values are validated against the recording policy from the overridable hook. Bad
            // values surface as IllegalArgumentException.
            config = ElralioConfig.load(getConfig(), recordingPolicy());
        } catch (IllegalArgumentException exception) {
            getLogger().severe("Invalid Elralio configuration: " + exception.getMessage());
            // Disabling and returning here means nothing else is built or scheduled on an invalid
            // config.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        recorderManager = new RecorderManager(
                getServer(),
                config.bufferSeconds(),
                config.nearbyRadius(),
                config.maxLivingActors(),
                config.packetLimit(),
                config.saveChatContent());
        // The recorder is started and registered for events before the packet listener, which is
        // constructed around it.
        recorderManager.start();
        getServer().getPluginManager().registerEvents(recorderManager, this);
        packetEvidenceListener = new PacketEvidenceListener(recorderManager);
        packetEvidenceListener.start();

        // Server tick counter shared by the sampler and the capture service. Only the main-thread
        // timer below increments it; captures take the last sampled tick, one below it, as their
        // trigger tick.
        final AtomicLong currentTick = new AtomicLong();
        try {
            Path dataDirectory = getDataFolder().toPath();
            // The index database and the replays folder both live under the plugin's data folder.
            // The index is initialized before persistence receives it.
            ReplayIndex index = new ReplayIndex(dataDirectory.resolve("database.db"));
            index.initialize();
            replayPersistence = new ReplayPersistence(dataDirectory.resolve("replays"), index);
        } catch (Exception exception) {
            getLogger().severe("Could not initialize Elralio storage: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        captureService = new CaptureService(
                this,
                recorderManager,
                replayPersistence,
                config.postCaptureSeconds(),
                () -> currentTick.get() - 1);
        // These capabilities decide both the toolbar built here and what the control listener
        // allows.
        var capabilities = replayCapabilities();
        var toolbar = ReplayToolbar.create(capabilities);
        var viewerGateway = new PaperViewerGateway(this, toolbar);
        replaySessions = new ReplaySessionManager(
                viewerGateway,
                new PacketReplayRenderer(getServer()));
        var replayBrowser = new ReplayBrowserMenu(this, replayPersistence);
        // The lifecycle listener shares the same session manager and viewer gateway as playback.
        getServer().getPluginManager().registerEvents(new ReplayLifecycleListener(replaySessions, viewerGateway), this);
        getServer().getPluginManager().registerEvents(new ReplayControlListener(
                this,
                replaySessions,
                capabilities,
                replayInspector()), this);
        // The browser menu instance is shared with the command handler below, so both work on the
        // same menu.
        getServer().getPluginManager().registerEvents(new ReplayMenuListener(
                this,
                replayPersistence,
                replaySessions,
                replayBrowser), this);
        getServer().getPluginManager().registerEvents(new SupportJoinListener(), this);
        // The handler receives licenseAdmin(), which is null unless a subclass overrides it.
        var commandHandler = new ElralioCommandHandler(
                getServer(),
                new CompletionEngine(),
                this,
                captureService,
                replayPersistence,
                replaySessions,
                replayBrowser,
                licenseAdmin(),
                new ReportCooldowns(
                        getConfig().getLong("reports.cooldown-seconds", 120L),
                        getConfig().getLong("reports.same-target-cooldown-seconds", 60L)));
        // The same handler serves all three labels. Each label must be declared for the plugin, or
        // registerCommand throws.
        registerCommand("report", commandHandler);
        registerCommand("replays", commandHandler);
        registerCommand("replay", commandHandler);

        // Runs on the main thread from one tick after enable, every tick. Sampling happens before
        // sessions tick. getAndIncrement hands the sampler ticks 0, 1, 2…; after tick 41 is
        // sampled the counter holds 42, so a capture then uses tick 41.
        getServer().getScheduler().runTaskTimer(this, () -> {
            recorderManager.sampleOnlinePlayers(currentTick.getAndIncrement());
            replaySessions.tick();
        }, 1L, 1L);
        // A value of zero or less turns retention off entirely.
        if (config.autoDeleteDays() > 0) {
            // The first run is after 1200 ticks (60 s), then every 20·60·60·24 = 1,728,000 ticks,
            // one day at 20 ticks per second. Replays older than now minus autoDeleteDays are
            // deleted. A failure is only logged as a warning, and the timer keeps running.
            getServer().getScheduler().runTaskTimerAsynchronously(
                    this,
                    () -> replayPersistence.deleteExpired(Instant.now()
                            .minus(config.autoDeleteDays(), ChronoUnit.DAYS))
                            .exceptionally(error -> {
                                getLogger().warning("Replay retention cleanup failed: " + error.getMessage());
                                return null;
                            }),
                    1200L,
                    20L * 60L * 60L * 24L);
        }

        printStartupBanner();
        getLogger().info("Elralio is recording rolling player history.");
    }

    @Override
    public void onDisable() {
        if (replaySessions != null) {
            // Open replay sessions are stopped first, before the packet listener and storage are
            // closed.
            replaySessions.stopAll(StopReason.PLUGIN_DISABLE);
        }
        if (packetEvidenceListener != null) {
            packetEvidenceListener.close();
        }
        // Null persistence means storage never opened, so there is nothing to close.
        if (replayPersistence == null) {
            return;
        }
        try {
            replayPersistence.close();
        } catch (Exception exception) {
            getLogger().severe("Could not close Elralio storage cleanly: " + exception.getMessage());
        }
    }

    /**
     * Hook returning the free capability set. A subclass may override it to return another set.
     */
    protected ReplayCapabilities replayCapabilities() {
        return ReplayCapabilities.free();
    }

    /**
     * Hook returning the free recording policy, which the config is validated against.
     */
    protected RecordingPolicy recordingPolicy() {
        return RecordingPolicy.free();
    }

    /**
     * Throws before onEnable has built the service, or when startup stopped before that point.
     */
    protected CaptureService captureService() {
        if (captureService == null) {
            throw new IllegalStateException("Elralio is not initialized");
        }
        return captureService;
    }

    /**
     * Returns null here. The value is passed straight into the command handler.
     */
    protected ProAdminActions licenseAdmin() {
        return null;
    }

    /**
     * Returns null here. The value is passed straight into the control listener.
     */
    protected ReplayInspector replayInspector() {
        return null;
    }

    /**
     * Logs a fixed multi-line banner followed by a support line, once per enable.
     */
    private void printStartupBanner() {
        getLogger().info("   _____                _             ");
        getLogger().info("  / ____|              (_)            ");
        getLogger().info(" | |     __ ___   ___ __ _  ___  _ __ ");
        getLogger().info(" | |    / _` \\ \\ / / '__| |/ _ \\| '_ \\");
        getLogger().info(" | |___| (_| |\\ V /| |  | | (_) | | | |");
        getLogger().info("  \\_____\\__,_| \\_/ |_|  |_|\\___/|_| |_|");
        getLogger().info("Support: https://discord.gg/ExampleInvite");
    }

    /**
     * getCommand returns null for a label the plugin does not declare, so the requireNonNull check
     * fails fast with the label named.
     */
    private void registerCommand(String label, ElralioCommandHandler handler) {
        PluginCommand command = Objects.requireNonNull(getCommand(label), "Missing command: " + label);
        // The one handler is bound as both the executor and the tab completer.
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }
}
