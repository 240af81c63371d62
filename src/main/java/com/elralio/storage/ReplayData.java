package com.elralio.storage;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayEvent;
import com.elralio.recording.ReplayProfile;
import com.elralio.recording.WorldTimeFrame;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One saved replay: its index metadata and everything recorded for it, as one .cvr file holds it.
 */
public record ReplayData(
        ReplayMetadata metadata,
        List<PlayerFrame> frames,
        List<ActorFrame> actors,
        List<ReplayEvent> events,
        List<PacketEvidence> packets,
        Map<UUID, ReplayProfile> profiles,
        List<WorldTimeFrame> worldTimes
) {
}
