/*
 * Immutable view of one playback tick: the player frames, visible actors, events and packets to
 * show, every recorded profile, and the latest known world time.
 */
package com.elralio.replay;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayEvent;
import com.elralio.recording.ReplayProfile;
import com.elralio.recording.WorldTimeFrame;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record PlaybackSnapshot(
        long tick,
        List<PlayerFrame> players,
        List<ActorFrame> actors,
        List<ReplayEvent> events,
        List<PacketEvidence> packets,
        Map<UUID, ReplayProfile> profiles,
        Optional<WorldTimeFrame> worldTime
) {
    /**
     * Copying detaches the snapshot from the caller's collections; List.copyOf and Map.copyOf
     * reject null collections and elements, and worldTime must be a non-null Optional, possibly
     * empty.
     */
    public PlaybackSnapshot {
        players = List.copyOf(players);
        actors = List.copyOf(actors);
        events = List.copyOf(events);
        packets = List.copyOf(packets);
        profiles = Map.copyOf(profiles);
        worldTime = Objects.requireNonNull(worldTime, "worldTime");
    }
}
