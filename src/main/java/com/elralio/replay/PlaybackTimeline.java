/*
 * Moves a cursor over the tick range covered by a recording's player frames and builds snapshots
 * at the cursor. The range runs from the smallest to the largest player-frame tick, and seeks and
 * steps are clamped into it and pause playback. While playing, each server tick adds the speed,
 * counted in quarter ticks, to a fractional counter and moves the cursor only by whole ticks, so
 * slow speeds advance on some calls and not others. A snapshot built after an advance carries
 * every event and packet the cursor passed over, not just those on the landing tick.
 */
package com.elralio.replay;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayEvent;
import com.elralio.recording.WorldTimeFrame;
import com.elralio.storage.ReplayData;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class PlaybackTimeline {
    // Playback speed mapped to quarter ticks advanced per server tick.
    private static final Map<Double, Integer> SPEED_UNITS = Map.of(
            0.25, 1,
            0.5, 2,
            1.0, 4,
            2.0, 8,
            4.0, 16
    );

    private final ReplayData replay;
    private final long firstTick;
    private final long lastTick;
    private long currentTick;
    private PlaybackState state = PlaybackState.PAUSED;
    /**
     * Four units is normal speed, since 4 / 4 = 1.0.
     */
    private int speedUnits = 4;
    /**
     * Leftover quarter ticks between server ticks, kept in 0..3 after each advance and reset to 0
     * by speed changes, seeks and steps.
     */
    private int fractionalUnits;

    public PlaybackTimeline(ReplayData replay) {
        this.replay = Objects.requireNonNull(replay, "replay");
        // An empty recording has no tick range, so it is rejected up front.
        if (replay.frames().isEmpty()) throw new IllegalArgumentException("Replay must contain at least one player frame");
        // Only player frames set the range, so events and packets outside it never appear in a
        // snapshot.
        this.firstTick = replay.frames().stream().mapToLong(PlayerFrame::tick).min().orElseThrow();
        this.lastTick = replay.frames().stream().mapToLong(PlayerFrame::tick).max().orElseThrow();
        this.currentTick = firstTick;
    }

    public void play() {
        // Calling play with the cursor already at the end goes straight to FINISHED, so
        // advanceOneServerTick will not move it.
        state = currentTick >= lastTick ? PlaybackState.FINISHED : PlaybackState.PLAYING;
    }

    public void pause() {
        state = currentTick >= lastTick ? PlaybackState.FINISHED : PlaybackState.PAUSED;
    }

    public boolean playing() {
        return state == PlaybackState.PLAYING;
    }

    public boolean finished() {
        // Reads the cursor directly; for a single-tick recording this is true from construction
        // while state() still reports PAUSED.
        return currentTick >= lastTick;
    }

    public PlaybackState state() {
        return state;
    }

    public long currentTick() {
        return currentTick;
    }

    public long positionTicks() {
        // Both values are relative to the first frame; ticks 100..700 give a duration of 600.
        return currentTick - firstTick;
    }

    public long durationTicks() {
        return lastTick - firstTick;
    }

    public double speed() {
        // One unit gives 0.25, sixteen units give 4.0.
        return speedUnits / 4.0;
    }

    public ReplayData replay() {
        return replay;
    }

    public void setSpeed(double speed) {
        Integer units = SPEED_UNITS.get(speed);
        if (units == null) throw new IllegalArgumentException("Unsupported replay speed: " + speed);
        this.speedUnits = units;
        // Dropping leftover quarters makes the new speed count from a whole tick.
        this.fractionalUnits = 0;
    }

    /**
     * Negative values move backwards and the result is clamped, e.g. from tick 150 in range
     * 100..700 a seek of -200 lands on 100; any seek, even by 0, leaves playback paused or
     * finished.
     */
    public void seekTicks(int ticks) {
        currentTick = clamp(currentTick + ticks);
        fractionalUnits = 0;
        state = currentTick >= lastTick ? PlaybackState.FINISHED : PlaybackState.PAUSED;
    }

    public void step(int ticks) {
        // Unlike seekTicks, a zero step leaves state and the fractional counter untouched, so it
        // does not pause playback.
        if (ticks == 0) return;
        currentTick = clamp(currentTick + ticks);
        fractionalUnits = 0;
        state = currentTick >= lastTick ? PlaybackState.FINISHED : PlaybackState.PAUSED;
    }

    public PlaybackSnapshot advanceOneServerTick() {
        // When not playing, the current view is returned without moving.
        if (state != PlaybackState.PLAYING) return snapshot();
        long before = currentTick;
        // At 0.25x (1 unit) the cursor moves one tick every fourth call; at 2x (8 units) it moves
        // two ticks per call with nothing left over.
        fractionalUnits += speedUnits;
        long advance = fractionalUnits / 4;
        fractionalUnits %= 4;
        // Clamping stops a fast speed from overshooting the last frame.
        if (advance > 0) currentTick = clamp(currentTick + advance);
        if (currentTick >= lastTick) state = PlaybackState.FINISHED;
        // Passing the previous cursor lets the events and packets of skipped ticks be included.
        return snapshotCrossing(before, currentTick);
    }

    public PlaybackSnapshot snapshot() {
        // Only events and packets on exactly this tick are included, unlike the range used after
        // advancing.
        return new PlaybackSnapshot(
                currentTick,
                replay.frames().stream().filter(frame -> frame.tick() == currentTick).toList(),
                actorsAt(currentTick),
                replay.events().stream().filter(event -> event.tick() == currentTick).toList(),
                replay.packets().stream().filter(packet -> packet.tick() == currentTick).toList(),
                replay.profiles(),
                worldTime(currentTick)
        );
    }

    private PlaybackSnapshot snapshotCrossing(long before, long current) {
        return new PlaybackSnapshot(
                current,
                replay.frames().stream().filter(frame -> frame.tick() == current).toList(),
                actorsAt(current),
                before == current
                        ? List.of()
                        : replay.events().stream().filter(event -> event.tick() > before && event.tick() <= current).toList(),
                before == current
                        ? List.of()
                        : replay.packets().stream().filter(packet -> packet.tick() > before && packet.tick() <= current).toList(),
                replay.profiles(),
                worldTime(current)
        );
    }

    private List<ActorFrame> actorsAt(long tick) {
        // Keeps each actor's newest frame at or before the tick, so actors persist between
        // recorded updates; on equal ticks the frame seen first wins.
        Map<Integer, ActorFrame> latest = new HashMap<>();
        replay.actors().stream()
                .filter(actor -> actor.tick() <= tick)
                .forEach(actor -> latest.merge(actor.actorId(), actor, (left, right) ->
                        left.tick() >= right.tick() ? left : right
                ));
        // Actors whose latest frame is not visible are dropped, and sorting by id gives a stable
        // order.
        return latest.values().stream()
                .filter(ActorFrame::visible)
                .sorted(Comparator.comparingInt(ActorFrame::actorId))
                .toList();
    }

    private Optional<WorldTimeFrame> worldTime(long tick) {
        // Latest world time at or before the tick, empty when none was recorded that early.
        return replay.worldTimes().stream()
                .filter(value -> value.tick() <= tick)
                .max(Comparator.comparingLong(WorldTimeFrame::tick));
    }

    private long clamp(long tick) {
        return Math.max(firstTick, Math.min(lastTick, tick));
    }
}
