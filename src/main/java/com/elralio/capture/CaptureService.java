/*
 * Turns a report or trigger into a saved replay in two phases. First it snapshots the target's
 * recorder buffers into a CaptureDraft straight away. After the configured post-capture delay, it
 * takes a second set of snapshots and passes both sets to ReplayPersistence.save. The caller gets
 * a future at once, completed later with the saved metadata or with the save's error. The trigger
 * tick comes from the injected supplier and is fixed in the draft before any snapshot is taken.
 */
package com.elralio.capture;

import com.elralio.recording.RecorderManager;
import com.elralio.storage.ReplayMetadata;
import com.elralio.storage.ReplayTrigger;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CaptureService {
    private final JavaPlugin plugin;
    private final RecorderManager recorderManager;
    private final ReplayPersistence persistence;
    private final int postCaptureTicks;
    /**
     * Supplies the trigger tick. With the plugin's wiring, this is the last tick the sampler
     * recorded.
     */
    private final LongSupplier currentTick;

    public CaptureService(
            JavaPlugin plugin,
            RecorderManager recorderManager,
            ReplayPersistence persistence,
            int postCaptureSeconds,
            LongSupplier currentTick) {
        this.plugin = plugin;
        this.recorderManager = recorderManager;
        this.persistence = persistence;
        // Converts seconds to server ticks at 20 per second, so 10 s becomes 200 ticks.
        // multiplyExact throws ArithmeticException rather than wrapping if the int product
        // overflows.
        this.postCaptureTicks = Math.multiplyExact(postCaptureSeconds, 20);
        this.currentTick = currentTick;
    }

    public CompletableFuture<ReplayMetadata> capture(
            Player target,
            CommandSender reporter,
            String reason,
            ReplayTrigger trigger) {
        // Read once, before any snapshot, so later ticks cannot shift the tick stored in the
        // draft.
        long triggerTick = currentTick.getAsLong();
        // Console or other non-player senders give null for both id and name, which satisfies the
        // draft's both-or-neither rule.
        UUID reporterId = reporter instanceof Player player ? player.getUniqueId() : null;
        String reporterName = reporter instanceof Player player ? player.getName() : null;
        // First snapshot set: the target's buffers as they stand at the moment of the call.
        var draft = new CaptureDraft(
                target.getUniqueId(),
                target.getName(),
                reporterId,
                reporterName,
                reason,
                Instant.now(),
                triggerTick,
                trigger,
                plugin.getServer().getMinecraftVersion(),
                "JAVA",
                recorderManager.snapshot(target.getUniqueId()),
                recorderManager.actorSnapshot(target.getUniqueId()),
                recorderManager.eventSnapshot(target.getUniqueId()),
                recorderManager.packetSnapshot(target.getUniqueId()),
                recorderManager.profileSnapshot(target.getUniqueId()),
                recorderManager.worldTimeSnapshot(target.getUniqueId()));
        // Completed by hand from the delayed save, so callers get a future immediately even though
        // saving starts only after postCaptureTicks.
        var result = new CompletableFuture<ReplayMetadata>();
        // post-trigger snapshots are taken once the post-capture delay has elapsed
        plugin.getServer().getScheduler().runTaskLater(plugin, () ->
                persistence.save(
                        draft,
                        recorderManager.snapshot(target.getUniqueId()),
                        recorderManager.actorSnapshot(target.getUniqueId()),
                        recorderManager.eventSnapshot(target.getUniqueId()),
                        recorderManager.packetSnapshot(target.getUniqueId()),
                        recorderManager.profileSnapshot(target.getUniqueId()),
                        recorderManager.worldTimeSnapshot(target.getUniqueId())).whenComplete((metadata, error) -> {
                            // Passes the save's outcome into result. An error completes it
                            // exceptionally, so callers see persistence failures.
                            if (error == null) {
                                result.complete(metadata);
                            } else {
                                result.completeExceptionally(error);
                            }
                        }), postCaptureTicks);
        return result;
    }
}
