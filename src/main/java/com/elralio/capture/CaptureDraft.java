/*
 * Immutable record of everything known about a capture at trigger time. It holds who was reported,
 * by whom, why, when, at which tick, and on which version and platform. It also carries the
 * target's pre-trigger frames, actors, events, packets, profiles and world times. The compact
 * constructor requires the identity fields to be non-null, makes unmodifiable copies of every
 * collection, and requires reporter id and name together. The two shorter constructors fill the
 * omitted collections with empty ones.
 */
package com.elralio.capture;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayEvent;
import com.elralio.recording.ReplayProfile;
import com.elralio.recording.WorldTimeFrame;
import com.elralio.storage.ReplayTrigger;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record CaptureDraft(
        UUID targetId,
        String targetName,
        UUID reporterId,
        String reporterName,
        String reason,
        Instant createdAt,
        long triggerTick,
        ReplayTrigger trigger,
        String minecraftVersion,
        String platform,
        List<PlayerFrame> preTriggerFrames,
        List<ActorFrame> preTriggerActors,
        List<ReplayEvent> preTriggerEvents,
        List<PacketEvidence> preTriggerPackets,
        Map<UUID, ReplayProfile> preTriggerProfiles,
        List<WorldTimeFrame> preTriggerWorldTimes) {

    public CaptureDraft {
        // reporterId and reporterName are not null-checked one by one; they are only checked as a
        // pair at the end.
        targetId = Objects.requireNonNull(targetId, "targetId");
        targetName = Objects.requireNonNull(targetName, "targetName");
        reason = Objects.requireNonNull(reason, "reason");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        trigger = Objects.requireNonNull(trigger, "trigger");
        minecraftVersion = Objects.requireNonNull(minecraftVersion, "minecraftVersion");
        platform = Objects.requireNonNull(platform, "platform");
        // List.copyOf and Map.copyOf reject null collections or elements and return unmodifiable
        // results, so later changes to the caller's lists cannot alter the draft.
        preTriggerFrames = List.copyOf(preTriggerFrames);
        preTriggerActors = List.copyOf(preTriggerActors);
        preTriggerEvents = List.copyOf(preTriggerEvents);
        preTriggerPackets = List.copyOf(preTriggerPackets);
        preTriggerProfiles = Map.copyOf(preTriggerProfiles);
        preTriggerWorldTimes = List.copyOf(preTriggerWorldTimes);
        // A player reporter supplies both values and a console report supplies neither. Exactly
        // one null is rejected.
        if ((reporterId == null) != (reporterName == null)) {
            throw new IllegalArgumentException("reporterId and reporterName must both be present or absent");
        }
    }

    /**
     * Frames-only form: actors, events, packets and world times default to empty lists, and
     * profiles to an empty map.
     */
    public CaptureDraft(
            UUID targetId,
            String targetName,
            UUID reporterId,
            String reporterName,
            String reason,
            Instant createdAt,
            long triggerTick,
            ReplayTrigger trigger,
            String minecraftVersion,
            String platform,
            List<PlayerFrame> preTriggerFrames) {
        this(targetId, targetName, reporterId, reporterName, reason, createdAt, triggerTick,
                trigger, minecraftVersion, platform, preTriggerFrames, List.of(), List.of(),
                List.of(), Map.of(), List.of());
    }

    /**
     * Form without profiles or world times, which default to an empty map and an empty list.
     */
    public CaptureDraft(
            UUID targetId,
            String targetName,
            UUID reporterId,
            String reporterName,
            String reason,
            Instant createdAt,
            long triggerTick,
            ReplayTrigger trigger,
            String minecraftVersion,
            String platform,
            List<PlayerFrame> preTriggerFrames,
            List<ActorFrame> preTriggerActors,
            List<ReplayEvent> preTriggerEvents,
            List<PacketEvidence> preTriggerPackets) {
        this(targetId, targetName, reporterId, reporterName, reason, createdAt, triggerTick,
                trigger, minecraftVersion, platform, preTriggerFrames, preTriggerActors,
                preTriggerEvents, preTriggerPackets, Map.of(), List.of());
    }
}
