/*
 * Covers the plugin's lifecycle on the test server. It checks what start creates, that stop ends
 * watching sessions and closes storage, how config.yml is migrated, validated and clamped by the
 * recording policy, and how /replay answers by permission. It also checks that the support notice
 * is shown once per holder and that old replays are deleted by age. Some tests rewrite config.yml
 * and restart, while others load configuration objects directly.
 */
package com.elralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elralio.config.ConfigMigrator;
import com.elralio.config.ElralioConfig;
import com.elralio.edition.RecordingPolicy;
import com.elralio.storage.ReplayCodec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 16, 17 and 19: start and stop, the configuration, /replay's own answers, the notice, retention. */
class PluginLifecycleTest extends ServerTest {
    @Test
    void startPreparesStorageAndCommandsAndStopEndsSessionsAndClosesStorage() throws Exception {
        // Start writes the current config version, creates the database and the replays folder,
        // and logs the support and recording lines.
        assertTrue(Files.readString(data().resolve("config.yml")).contains("config-version: 2"));
        assertTrue(Files.exists(data().resolve("database.db")));
        assertTrue(Files.isDirectory(data().resolve("replays")));
        assertTrue(server.log().contains("[INFO] [Elralio] Support: https://discord.gg/ExampleInvite"));
        assertTrue(server.log().contains("[INFO] [Elralio] Elralio is recording rolling player history."));
        // dispatchCommand returning true shows each label is registered.
        for (String label : new String[] {"/report", "/replays", "/replay"}) {
            assertTrue(server.dispatchCommand(server.getConsoleSender(), label));
        }

        join("Bob", false);
        Player alex = join("Alex", true);
        run("as Alex /replay watch " + capture("Bob"));
        until(() -> alex.getGameMode() == GameMode.CREATIVE);
        // Stopping during a session must end it first, which puts the viewer back in survival.
        server.stop();

        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertFalse(plugin.isEnabled());
        // The write-ahead log goes away only once the last connection is closed.
        assertFalse(Files.exists(data().resolve("database.db-wal")));
    }

    @Test
    void configWithoutVersionGainsTheMissingKeysAndKeepsItsValues() throws Exception {
        // The file has no version and holds only one key.
        restart("recording:\n  post-capture-seconds: 3\n");

        String saved = Files.readString(data().resolve("config.yml"));
        // Migration adds the version and the missing defaults but keeps the custom value of 3.
        for (String line : new String[] {"config-version: 2", "page-size: 45", "auto-delete-days: 30",
                "save-chat-content: false", "post-capture-seconds: 3"}) {
            assertTrue(saved.contains(line), line);
        }
        assertTrue(plugin.isEnabled());
    }

    @Test
    void invalidPageSizeDisablesThePlugin() throws Exception {
        // A page size other than 45 fails validation, logs a severe line and leaves the plugin
        // disabled.
        restart("config-version: 2\ngui:\n  page-size: 30\n");

        assertTrue(server.log().contains("[SEVERE] [Elralio] Invalid Elralio configuration: gui.page-size must be 45"));
        assertFalse(plugin.isEnabled());
    }

    @Test
    void configRulesClampThroughThePolicyBoundInclusivelyAndMigrateOnce() {
        FileConfiguration config = new FileConfiguration();
        config.set("recording.buffer-seconds", 900);
        config.set("recording.max-living-actors", 0);
        config.set("recording.post-capture-seconds", 60);
        // Under the free policy, a buffer of 900 clamps down to 180 and zero living actors clamp
        // up to 1.
        ElralioConfig clamped = ElralioConfig.load(config, RecordingPolicy.free());
        assertEquals(java.util.List.of(180, 1), java.util.List.of(clamped.bufferSeconds(), clamped.maxLivingActors()));
        // The pro policy allows a larger buffer, so 900 clamps to 600 instead.
        assertEquals(600, ElralioConfig.load(config, RecordingPolicy.pro()).bufferSeconds());
        // 60 was accepted above, so the bound is inclusive. 61 throws with the range in its
        // message.
        config.set("recording.post-capture-seconds", 61);
        assertEquals("recording.post-capture-seconds must be between 0 and 60",
                assertThrows(IllegalArgumentException.class, () -> ElralioConfig.load(config, RecordingPolicy.free())).getMessage());

        // Removing a key and migrating again shows that a file already at version 2 gets no
        // defaults back.
        plugin.getConfig().set("gui.page-size", null);
        ConfigMigrator.migrate(plugin);
        assertFalse(plugin.getConfig().contains("gui.page-size"), "a file at version 2 is left alone");
    }

    @Test
    void replayCommandOffersOnlyPermittedSubcommandsAndAnswersTheRest() throws Exception {
        Player bob = join("Bob", false);
        // Without the info permission only support is offered. After the grant, info is added.
        // Reload and an unknown word get the same refusal.
        run("as Bob /replay", "perm Bob elralio.replay.info true", "as Bob /replay", "as Bob /replay support",
                "as Bob /replay reload", "as Bob /replay dance");

        assertEquals(java.util.List.of(
                "Available replay commands: support",
                "Available replay commands: info, support",
                "[Elralio] Need support or a Pro upgrade? Click to join the Discord.",
                "You do not have access to that replay command.",
                "You do not have access to that replay command."), bob.messages());

        // Reload must reread the file from disk, picking up the new cooldown.
        Files.writeString(data().resolve("config.yml"), "reports:\n  cooldown-seconds: 7\n");
        assertEquals("Elralio configuration reloaded.", console("/replay reload", "Elralio"));
        assertEquals(7, plugin.getConfig().getInt("reports.cooldown-seconds", 0));
    }

    @Test
    void supportNoticeReachesHoldersOnceWhileTheServerRuns() {
        Player alex = join("Alex", true);
        Player bob = join("Bob", false);
        // Rejoining does not repeat the notice for the op, and the non-op never gets it.
        run("quit Alex", "join Alex op");

        assertEquals(1, alex.messages().stream().filter(message -> message.contains("Need support")).count());
        assertTrue(bob.messages().isEmpty());
    }

    @Test
    void retentionDeletesReplaysOlderThanTheConfiguredDays() throws Exception {
        // Two sample replays are written straight to disk, 31 and 29 days old. The rebuild indexes
        // both of them.
        Path old = data().resolve("replays").resolve("000007.cvr");
        ReplayCodec.write(old, sample(7, Instant.now().minus(Duration.ofDays(31))));
        Path recent = data().resolve("replays").resolve("000008.cvr");
        ReplayCodec.write(recent, sample(8, Instant.now().minus(Duration.ofDays(29))));
        assertEquals("Replay index rebuilt: 2 inserted, 0 removed, 0 failed.", console("/replay rebuild", "Replay index rebuilt"));

        // With the 30-day default, only the older file is removed. Its index entry goes too, so
        // info no longer finds it.
        until(() -> !Files.exists(old));

        assertEquals("Replay #7 was not found.", console("/replay info 7", "Replay #7"));
        assertTrue(Files.exists(recent));
    }
}
