/*
 * Saves captured replays by merging a capture draft's pre-trigger buffers with data recorded after
 * the trigger, writing the result to a .cvr file through ReplayCodec and recording its metadata in
 * ReplayIndex. All storage work runs on a single daemon thread with a bounded queue of 64 tasks.
 * Saves, lookups, deletes and maintenance therefore run one at a time in submission order, and
 * each returns a CompletableFuture that fails with a CompletionException wrapping any IO or SQL
 * error. The next id and the set of known ids are loaded from the index at construction, and save,
 * delete, rebuild and deleteExpired keep them in step.
 */
package com.elralio.capture;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayEvent;
import com.elralio.recording.ReplayProfile;
import com.elralio.recording.WorldTimeFrame;
import com.elralio.storage.MaintenanceReport;
import com.elralio.storage.ReplayCodec;
import com.elralio.storage.ReplayData;
import com.elralio.storage.ReplayIndex;
import com.elralio.storage.ReplayMaintenance;
import com.elralio.storage.ReplayMetadata;
import com.elralio.storage.ReplayPage;
import com.elralio.storage.ReplayQuery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ReplayPersistence implements AutoCloseable {
    private final Path replayDirectory;
    private final ReplayIndex index;
    private final ReplayMaintenance maintenance;
    private final ExecutorService worker;
    /**
     * Next replay id to hand out, taken in save and raised after a rebuild so it stays past every
     * indexed id.
     */
    private final AtomicLong nextId;
    /**
     * Ids currently in the index, kept sorted; replayIdSuggestions reads it from caller threads
     * while the worker changes it, which the concurrent set allows.
     */
    private final ConcurrentSkipListSet<Long> knownReplayIds;

    public ReplayPersistence(Path replayDirectory, ReplayIndex index) throws SQLException, IOException {
        this.replayDirectory = replayDirectory.toAbsolutePath().normalize();
        this.index = index;
        this.maintenance = new ReplayMaintenance(this.replayDirectory, index);
        Files.createDirectories(this.replayDirectory);
        // Seeded from the index before the worker exists, so the first save continues after the
        // highest stored id.
        this.nextId = new AtomicLong(index.nextId());
        this.knownReplayIds = new ConcurrentSkipListSet<>();
        // Integer.MAX_VALUE makes the listing return every indexed replay.
        index.list(Integer.MAX_VALUE).forEach(metadata -> knownReplayIds.add(metadata.id()));

        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "elralio-replay-storage");
            // A daemon thread does not keep the JVM alive after the owner stops.
            thread.setDaemon(true);
            return thread;
        };
        // One thread and a queue of 64 waiting tasks; with AbortPolicy the 65th waiting task makes
        // execute throw RejectedExecutionException, which submit turns into a failed future.
        this.worker = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(64),
                threadFactory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    public CompletableFuture<ReplayMetadata> save(CaptureDraft draft, List<PlayerFrame> currentFrames) {
        // Overload for callers with only player frames; the other evidence lists are empty.
        return save(draft, currentFrames, List.of(), List.of(), List.of());
    }

    public CompletableFuture<ReplayMetadata> save(
            CaptureDraft draft,
            List<PlayerFrame> currentFrames,
            List<ActorFrame> currentActors,
            List<ReplayEvent> currentEvents,
            List<PacketEvidence> currentPackets
    ) {
        // Same as the full overload, with no profiles and no world-time frames.
        return save(draft, currentFrames, currentActors, currentEvents, currentPackets, Map.of(), List.of());
    }

    public CompletableFuture<ReplayMetadata> save(
            CaptureDraft draft,
            List<PlayerFrame> currentFrames,
            List<ActorFrame> currentActors,
            List<ReplayEvent> currentEvents,
            List<PacketEvidence> currentPackets,
            Map<UUID, ReplayProfile> currentProfiles,
            List<WorldTimeFrame> currentWorldTimes
    ) {
        return submit(() -> {
            // The id is taken on the worker, so ids follow submission order; an id is used up even
            // if writing fails, which can leave gaps.
            long id = nextId.getAndIncrement();
            // Zero-padded to six digits, for example id 42 gives 000042.cvr; larger ids simply get
            // more digits and still pass replayPath's 1–19 digit check.
            String fileName = "%06d.cvr".formatted(id);
            List<PlayerFrame> frames = FrameMerger.merge(draft.preTriggerFrames(), currentFrames, draft.triggerTick());
            // Entries count as duplicates when their keys match: tick and actor for actors, plus
            // event order for events, and order with player for packets.
            List<ActorFrame> actors = mergeEvidence(
                    draft.preTriggerActors(),
                    currentActors,
                    draft.triggerTick(),
                    actor -> actor.tick() + ":" + actor.actorId());
            List<ReplayEvent> events = mergeEvidence(
                    draft.preTriggerEvents(),
                    currentEvents,
                    draft.triggerTick(),
                    event -> event.tick() + ":" + event.order() + ":" + event.actorId());
            List<PacketEvidence> packets = mergeEvidence(
                    draft.preTriggerPackets(),
                    currentPackets,
                    draft.triggerTick(),
                    packet -> packet.tick() + ":" + packet.order() + ":" + packet.playerId());
            Map<UUID, ReplayProfile> profiles = FrameMerger.mergeProfiles(draft.preTriggerProfiles(), currentProfiles);
            List<WorldTimeFrame> worldTimes = FrameMerger.mergeWorldTimes(
                    draft.preTriggerWorldTimes(),
                    currentWorldTimes,
                    draft.triggerTick());
            // Inclusive span from the first to the last merged frame: ticks 100 through 159 give
            // 60. Math.toIntExact throws ArithmeticException if the span overflows an int, and
            // that fails the future.
            int durationTicks = frames.isEmpty()
                    ? 0
                    : Math.toIntExact(frames.get(frames.size() - 1).tick() - frames.get(0).tick() + 1);
            ReplayMetadata metadata = new ReplayMetadata(
                    id,
                    draft.targetId(),
                    draft.targetName(),
                    draft.reporterId(),
                    draft.reporterName(),
                    draft.reason(),
                    draft.createdAt(),
                    durationTicks,
                    fileName,
                    draft.trigger(),
                    draft.minecraftVersion(),
                    draft.platform());

            Path replayFile = replayDirectory.resolve(fileName);
            try {
                // The file is written before the index row. If the insert fails, the file is
                // removed so no file is left without a row.
                ReplayCodec.write(
                        replayFile,
                        new ReplayData(metadata, frames, actors, events, packets, profiles, worldTimes));
                try {
                    index.insert(metadata);
                } catch (SQLException exception) {
                    Files.deleteIfExists(replayFile);
                    throw exception;
                }
                // The id is added to the suggestions only after both the file and the row exist.
                knownReplayIds.add(id);
                return metadata;
            } catch (IOException | SQLException exception) {
                // Checked errors become a CompletionException, so the future completes
                // exceptionally with the original error as its cause.
                throw new CompletionException(exception);
            }
        });
    }

    // Keeps every pre-trigger entry; current entries are only added after the trigger tick and never overwrite.
    private <T> List<T> mergeEvidence(
            List<T> before,
            List<T> current,
            long triggerTick,
            Function<T, String> key
    ) {
        // Insertion order is kept: pre-trigger entries come first in their own order, then current
        // entries with new keys.
        LinkedHashMap<String, T> merged = new LinkedHashMap<>();
        before.forEach(value -> merged.put(key.apply(value), value));
        current.forEach(value -> {
            // The tick is read by type; any element other than the three evidence types fails the
            // cast with ClassCastException.
            long tick = value instanceof ActorFrame actor
                    ? actor.tick()
                    : value instanceof ReplayEvent event
                    ? event.tick()
                    : ((PacketEvidence) value).tick();
            // Current entries at or before the trigger are dropped because the pre-trigger buffer
            // covers them. With trigger 200, tick 200 is skipped and tick 201 is kept unless its
            // key is already present.
            if (tick > triggerTick) {
                merged.putIfAbsent(key.apply(value), value);
            }
        });
        // The caller gets an unmodifiable list.
        return List.copyOf(merged.values());
    }

    public CompletableFuture<List<ReplayMetadata>> list(int limit) {
        return submit(() -> {
            try {
                return index.list(limit);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    public CompletableFuture<Optional<ReplayMetadata>> find(long id) {
        return submit(() -> {
            try {
                return index.find(id);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    public CompletableFuture<Optional<ReplayData>> load(long id) {
        return submit(() -> {
            try {
                Optional<ReplayMetadata> metadata = index.find(id);
                if (metadata.isEmpty()) {
                    return Optional.empty();
                }
                // The indexed file name is checked by replayPath before anything is read.
                return Optional.of(ReplayCodec.read(replayPath(metadata.get().fileName())));
            } catch (IOException | SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    public CompletableFuture<ReplayPage> query(ReplayQuery query) {
        return submit(() -> {
            try {
                return index.query(query);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    public CompletableFuture<MaintenanceReport> rebuild() {
        return submit(() -> {
            try {
                var report = maintenance.rebuild();
                // Rebuild can add or drop rows, so the suggestion set is reloaded from the index.
                refreshKnownReplayIds();
                // Rebuilt rows may hold higher ids; the next id comes after them and never goes down.
                nextId.accumulateAndGet(index.nextId(), Math::max);
                return report;
            } catch (IOException | SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    public CompletableFuture<MaintenanceReport> deleteExpired(Instant cutoff) {
        return submit(() -> {
            try {
                var report = maintenance.deleteExpired(cutoff);
                // Expired rows are gone from the index, so the suggestion set is reloaded to drop
                // their ids.
                refreshKnownReplayIds();
                return report;
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    public CompletableFuture<Boolean> delete(long id) {
        return submit(() -> {
            try {
                Optional<ReplayMetadata> metadata = index.find(id);
                if (metadata.isEmpty()) {
                    return false;
                }
                // The file is removed before the row. A missing file is not an error, so a row
                // whose file is already gone can still be deleted.
                Files.deleteIfExists(replayPath(metadata.get().fileName()));
                boolean deleted = index.delete(id);
                // The id leaves the suggestions only when the index reports a row was actually
                // removed.
                if (deleted) {
                    knownReplayIds.remove(id);
                }
                return deleted;
            } catch (IOException | SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    public List<String> replayIdSuggestions() {
        // Highest ids come first, which are the most recently assigned.
        return knownReplayIds.descendingSet().stream().map(String::valueOf).toList();
    }

    private <T> CompletableFuture<T> submit(Supplier<T> operation) {
        try {
            // The operation runs on the storage thread; a rejection is thrown by the call itself,
            // not through the returned future.
            return CompletableFuture.supplyAsync(operation, worker);
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Elralio storage queue is full; try again after current captures finish", exception));
        }
    }

    private void refreshKnownReplayIds() throws SQLException {
        // Clear-then-reload is not atomic, so a concurrent replayIdSuggestions call may briefly
        // see a partial set.
        knownReplayIds.clear();
        index.list(Integer.MAX_VALUE).forEach(metadata -> knownReplayIds.add(metadata.id()));
    }

    // Rejects index entries that could point outside the replay directory.
    private Path replayPath(String fileName) throws IOException {
        // Only one to nineteen digits followed by .cvr is accepted. That covers every non-negative
        // long and excludes separators and dot segments.
        if (!fileName.matches("[0-9]{1,19}\\.cvr")) {
            throw new IOException("Unsafe replay filename in index");
        }
        Path path = replayDirectory.resolve(fileName).normalize();
        // A second check after normalizing the path: the file must sit directly inside the storage
        // directory.
        if (!path.getParent().equals(replayDirectory)) {
            throw new IOException("Replay filename escaped storage directory");
        }
        return path;
    }

    @Override
    public void close() throws Exception {
        // shutdown lets queued tasks finish. After waiting up to 10 seconds, shutdownNow
        // interrupts whatever is still running, and only then is the index closed.
        worker.shutdown();
        if (!worker.awaitTermination(10, TimeUnit.SECONDS)) {
            worker.shutdownNow();
        }
        index.close();
    }
}
