package com.elralio;

import static org.junit.jupiter.api.Assertions.fail;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.EquipmentSnapshot;
import com.elralio.recording.PacketDirection;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayEvent;
import com.elralio.recording.ReplayEventType;
import com.elralio.recording.ReplayProfile;
import com.elralio.recording.Rotation;
import com.elralio.recording.SkinProperty;
import com.elralio.recording.Vec3;
import com.elralio.recording.WorldTimeFrame;
import com.elralio.storage.ReplayData;
import com.elralio.storage.ReplayMetadata;
import com.elralio.storage.ReplayTrigger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Each test gets the stand-in server with Elralio loaded from plugin.yml and enabled as the server
 * does it, players joined and acting through the console's lines, and ticks stepped by hand.
 */
abstract class ServerTest {
    @TempDir
    Path directory;
    Server server;
    JavaPlugin plugin;
    Console console;

    @BeforeEach
    void start() throws Exception {
        server = new Server(directory);
        plugin = server.loadPlugin();
        console = new Console(server);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Stops the server, writes config.yml (when given) and starts it again on the same folder. */
    void restart(String config) throws Exception {
        server.stop();
        if (config != null) {
            Files.createDirectories(data());
            Files.writeString(data().resolve("config.yml"), config);
        }
        start();
    }

    Path data() {
        return directory.resolve("plugins").resolve("Elralio");
    }

    void run(String... lines) {
        for (String line : lines) console.execute(line);
    }

    Player join(String name, boolean op) {
        run("join " + name + (op ? " op" : ""));
        return server.getPlayerExact(name);
    }

    void ticks(int count) {
        for (int tick = 0; tick < count; tick++) server.tick();
    }

    /** Storage answers from its own thread, so each step ticks and then gives it a moment. */
    void until(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("The server never got there");
            server.tick();
            try {
                Thread.sleep(1);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /** Waits for a message that starts with the prefix and returns it whole. */
    String await(List<String> messages, String prefix) {
        until(() -> messages.stream().anyMatch(message -> message.startsWith(prefix)));
        return messages.stream().filter(message -> message.startsWith(prefix)).reduce((first, last) -> last).orElseThrow();
    }

    List<String> consoleMessages() {
        return server.getConsoleSender().messages();
    }

    /** Runs the line as the console and returns the answer that starts with the prefix. */
    String console(String line, String prefix) {
        consoleMessages().clear();
        run(line);
        return await(consoleMessages(), prefix);
    }

    /** A staff capture of the online target, saved; returns its id. */
    long capture(String target) {
        String saved = console("/replay save " + target, "Manual capture saved as replay #");
        return Long.parseLong(saved.replaceAll("\\D", ""));
    }

    /** A replay that holds one record of every kind, Bob's frames at ticks 100 to 139. */
    static ReplayData sample(long id, Instant createdAt) {
        UUID bob = UUID.nameUUIDFromBytes("bob".getBytes());
        UUID alex = UUID.nameUUIDFromBytes("alex".getBytes());
        List<PlayerFrame> frames = java.util.stream.LongStream.range(100, 140)
                .mapToObj(tick -> new PlayerFrame(tick, bob, "minecraft:overworld", new Vec3(tick / 10.0, 64, 2),
                        new Rotation(90F, 10F, 85F), new Vec3(0.1, 0, 0), "SNEAKING", true,
                        new EquipmentSnapshot(Map.of("main_hand", "minecraft:diamond_sword*1")), 3, 18.5, 17, 42, 19.9, 5))
                .toList();
        return new ReplayData(
                new ReplayMetadata(id, bob, "Bob", alex, "Alex", "Kill aura", createdAt, 40, "%06d.cvr".formatted(id),
                        ReplayTrigger.PLAYER_REPORT, "1.21.4", "JAVA"),
                frames,
                List.of(new ActorFrame(104, 7, alex, "Alex", "PLAYER", "minecraft:overworld", new Vec3(3, 64, 3),
                        new Rotation(1F, 2F, 3F), EquipmentSnapshot.empty(), true,
                        new com.elralio.recording.ActorMetadata(Map.of("pose", "STANDING")))),
                List.of(new ReplayEvent(110, 0, 7, ReplayEventType.BLOCK_CHANGE, Map.of("action", "place", "block",
                        "minecraft:stone", "world", "minecraft:overworld", "x", "5", "y", "64", "z", "5"))),
                List.of(new PacketEvidence(110, 1, bob, PacketDirection.SERVERBOUND, "ANIMATION",
                        Map.of("packet_id", "3"), 1, 0)),
                Map.of(bob, new ReplayProfile(bob, "PLAYER", "Bob", "Bob", "minecraft:player",
                        Optional.of(new SkinProperty("skin", "signed")), Map.of())),
                List.of(new WorldTimeFrame(100, "minecraft:overworld", 6000, false)));
    }
}
