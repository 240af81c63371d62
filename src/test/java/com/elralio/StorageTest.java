/*
 * Checks the replay storage layer. ReplayCodec must read back exactly what it wrote, and must
 * reject files that are truncated, foreign or of an unknown version. Rebuild must reconcile the
 * index with the .cvr files on disk. The index must filter, search and page newest first. A saved
 * capture must merge stored and current entries around the trigger tick. Each test opens its own
 * index in the temporary directory, calls initialize before use and waits on persistence futures
 * with get().
 */
package com.elralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elralio.capture.CaptureDraft;
import com.elralio.capture.FrameMerger;
import com.elralio.capture.ReplayPersistence;
import com.elralio.recording.PacketDirection;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.storage.MaintenanceReport;
import com.elralio.storage.ReplayCodec;
import com.elralio.storage.ReplayData;
import com.elralio.storage.ReplayFormatException;
import com.elralio.storage.ReplayIndex;
import com.elralio.storage.ReplayMetadata;
import com.elralio.storage.ReplayPage;
import com.elralio.storage.ReplayQuery;
import com.elralio.storage.ReplayStatus;
import com.elralio.storage.ReplayTrigger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The .cvr codec, the index's queries, the rebuild and the capture merges. */
class StorageTest {
    /**
     * JUnit supplies a fresh directory for each test and deletes it afterward, so no database or
     * replay file carries over between tests.
     */
    @TempDir
    Path directory;

    /**
     * Each call gets a new random UUID; createdSecond sets the creation instant that queries order
     * on, newest first.
     */
    private static ReplayMetadata metadata(long id, String target, String reason, ReplayTrigger trigger, long createdSecond) {
        return new ReplayMetadata(id, UUID.randomUUID(), target, null, null, reason, Instant.ofEpochSecond(createdSecond), 20,
                id + ".cvr", trigger, "1.21.4", "JAVA");
    }

    /**
     * A null argument becomes an empty Optional, which the index treats as no filter on that
     * field.
     */
    private static ReplayQuery query(int page, int size, ReplayTrigger trigger, ReplayStatus status, String text) {
        return new ReplayQuery(page, size, Optional.ofNullable(trigger), Optional.ofNullable(status), Optional.ofNullable(text));
    }

    @Test
    void codecGivesBackWhatItWroteAndRejectsOtherFiles() throws Exception {
        ReplayData replay = ServerTest.sample(3, Instant.ofEpochSecond(1_700_000_000L, 123_456_789));
        Path file = directory.resolve("000003.cvr");
        ReplayCodec.write(file, replay);

        assertEquals(replay, ReplayCodec.read(file));

        // Dropping the last 9 bytes leaves a file that ends early, which must surface as
        // ReplayFormatException just as plain text does.
        byte[] whole = Files.readAllBytes(file);
        Files.write(file, Arrays.copyOf(whole, whole.length - 9));
        assertThrows(ReplayFormatException.class, () -> ReplayCodec.read(file));
        Files.writeString(file, "not a replay at all");
        assertThrows(ReplayFormatException.class, () -> ReplayCodec.read(file));
        // whole still holds the complete valid file, so byte 7 is the only change.
        whole[7] = 9;
        Files.write(file, whole);
        assertThrows(ReplayFormatException.class, () -> ReplayCodec.read(file), "unknown format version");
    }

    @Test
    void rebuildInsertsUnindexedFilesCountsCorruptOnesAndMarksRowsWithoutAFile() throws Exception {
        // Row 1 is indexed without a file, 000002.cvr is a valid replay without a row, and
        // 000004.cvr cannot be decoded.
        Path replays = Files.createDirectories(directory.resolve("replays"));
        try (ReplayIndex index = new ReplayIndex(directory.resolve("database.db"))) {
            index.initialize();
            index.insert(metadata(1, "Gone", "Fly", ReplayTrigger.PLAYER_REPORT, 10));
            ReplayData kept = ServerTest.sample(2, Instant.ofEpochSecond(20));
            ReplayCodec.write(replays.resolve("000002.cvr"), kept);
            Files.writeString(replays.resolve("000004.cvr"), "broken");
            ReplayPersistence persistence = new ReplayPersistence(replays, index);

            MaintenanceReport report = persistence.rebuild().get();

            assertEquals(new MaintenanceReport(2, 1, 0, 1, 1, 0), report);
            // Only row 1 lacks a file, so it alone is MISSING.
            assertEquals(List.of(1L), ids(index.query(query(0, 45, null, ReplayStatus.MISSING, null))));
            assertEquals("000002.cvr", index.find(2).orElseThrow().fileName());
            CaptureDraft draft = new CaptureDraft(UUID.randomUUID(), "Bob", null, null, "Fly", Instant.now(), 10,
                    ReplayTrigger.PLAYER_REPORT, "1.21.4", "JAVA", List.of(), List.of(), List.of(), List.of());
            // The expected id 3 is one past the rebuilt row 2, so the unreadable 000004.cvr does
            // not advance the ids handed out.
            assertEquals(3, persistence.save(draft, List.of()).get().id(), "rebuilt ids are not handed out again");
            assertEquals(kept, persistence.load(2).get().orElseThrow());
            // Closed while the index it was given is still open; try-with-resources closes the
            // index afterward.
            persistence.close();
        }
    }

    @Test
    void indexQueriesFilterEscapeAndPageNewestFirst() throws Exception {
        try (ReplayIndex index = new ReplayIndex(directory.resolve("database.db"))) {
            index.initialize();
            // Created at 10, 30 and 20 seconds, so newest first is 2, 3, 1.
            index.insert(metadata(1, "Steve", "Fly", ReplayTrigger.PLAYER_REPORT, 10));
            index.insert(metadata(2, "Alex", "50% reach", ReplayTrigger.STAFF_CAPTURE, 30));
            index.insert(metadata(3, "Steve_2", "Speed", ReplayTrigger.PLAYER_REPORT, 20));
            index.setStatus(3, ReplayStatus.CORRUPT);

            // Three rows in pages of 2 make 2 pages, so page 0 holds 2 and 3 and hasNext is true.
            ReplayPage first = index.query(query(0, 2, null, null, null));
            assertEquals(List.of(2L, 3L), ids(first));
            assertEquals(List.of(3L, 2L, true), List.of(first.totalEntries(), (long) first.totalPages(), first.hasNext()));
            assertEquals(List.of(1L), ids(index.query(query(1, 2, null, null, null))));
            assertEquals(List.of(3L, 1L), ids(index.query(query(0, 45, ReplayTrigger.PLAYER_REPORT, null, null))));
            // Row 3 was set CORRUPT, so only row 1 keeps the AVAILABLE status it had from insert.
            assertEquals(List.of(1L), ids(index.query(query(0, 45, ReplayTrigger.PLAYER_REPORT, ReplayStatus.AVAILABLE, null))));
            // Search ignores case: the upper-case text still finds Steve_2.
            assertEquals(List.of(3L), ids(index.query(query(0, 45, null, null, "STEVE_"))), "_ matches only itself");
            // The surrounding spaces are dropped, and the % is matched as a literal character, so
            // the reason 50% reach is found.
            assertEquals(List.of(2L), ids(index.query(query(0, 45, null, null, " 50% "))));
            // One past the highest id, 3, which counts even though that row is CORRUPT.
            assertEquals(4, index.nextId());
        }
    }

    private static List<Long> ids(ReplayPage page) {
        return page.entries().stream().map(ReplayMetadata::id).toList();
    }

    @Test
    void savedCaptureKeepsEveryPreTriggerEntryAndOnlyLaterCurrentOnes() throws Exception {
        UUID bob = UUID.randomUUID();
        PlayerFrame early = new PlayerFrame(9, bob, "minecraft:overworld", 1, 64, 1, 0F, 0F, 0, 0, 0, 20, 20);
        PlayerFrame atTrigger = new PlayerFrame(10, bob, "minecraft:overworld", 2, 64, 2, 0F, 0F, 0, 0, 0, 20, 20);
        PlayerFrame later = new PlayerFrame(11, bob, "minecraft:overworld", 3, 64, 3, 0F, 0F, 0, 0, 0, 20, 20);
        PacketEvidence before = new PacketEvidence(10, 0, bob, PacketDirection.SERVERBOUND, "ANIMATION", Map.of(), 1, 0);
        PacketEvidence sameKey = new PacketEvidence(10, 0, bob, PacketDirection.SERVERBOUND, "USE_ITEM", Map.of(), 1, 0);
        PacketEvidence after = new PacketEvidence(11, 0, bob, PacketDirection.CLIENTBOUND, "ANIMATION", Map.of(), 1, 0);

        // With trigger tick 10, the stored early frame stays. From the current list only later
        // (tick 11) is added; atTrigger and the repeated early are dropped. The result is in tick
        // order even though later came first.
        assertEquals(List.of(early, later), FrameMerger.merge(List.of(early), List.of(later, atTrigger, early), 10));
        CaptureDraft draft = new CaptureDraft(bob, "Bob", null, null, "Fly", Instant.now(), 10, ReplayTrigger.PLAYER_REPORT,
                "1.21.4", "JAVA", List.of(atTrigger), List.of(), List.of(), List.of(before));
        try (ReplayIndex index = new ReplayIndex(directory.resolve("database.db"))) {
            index.initialize();
            ReplayPersistence persistence = new ReplayPersistence(directory.resolve("replays"), index);
            // The current packets follow the same rule: sameKey at tick 10 is dropped and after at
            // tick 11 joins the draft's before.
            ReplayMetadata saved = persistence.save(draft, List.of(atTrigger, later), List.of(), List.of(),
                    List.of(sameKey, after)).get();
            ReplayData replay = persistence.load(saved.id()).get().orElseThrow();
            persistence.close();

            // The saved frames span ticks 10 and 11.
            assertEquals(2, saved.durationTicks());
            assertEquals(List.of(atTrigger, later), replay.frames());
            assertEquals(List.of(before, after), replay.packets());
        }
    }
}
