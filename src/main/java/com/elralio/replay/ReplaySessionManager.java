/*
 * Keeps at most one replay session per viewer and routes commands and the server tick to it.
 * Starting a replay stops any existing session for that viewer first, captures the viewer's state,
 * and registers the new session before entering it. Commands for viewers without a session throw
 * IllegalStateException. A session that finishes or throws during a tick is stopped and removed.
 */
package com.elralio.replay;

import com.elralio.storage.ReplayData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ReplaySessionManager {
    private final ViewerGateway gateway;
    private final ReplayRenderer renderer;
    /**
     * Sessions are removed from this map before being stopped, so a stopped session is never
     * reachable through it.
     */
    private final Map<UUID, ReplaySession> sessions = new HashMap<>();

    public ReplaySessionManager(ViewerGateway gateway, ReplayRenderer renderer) {
        this.gateway = gateway;
        this.renderer = renderer;
    }

    public void start(UUID viewer, ReplayData replay) {
        // Stopping first lets the old session restore the viewer before the new state is captured.
        stop(viewer, StopReason.REPLACED);
        ViewerState state = gateway.capture(viewer);
        ReplaySession session = new ReplaySession(viewer, state, gateway, renderer, new PlaybackTimeline(replay));
        sessions.put(viewer, session);
        try {
            // A failure in the ready callback stops this viewer's session with ERROR.
            session.enter(() -> stop(viewer, StopReason.ERROR));
        } catch (RuntimeException exception) {
            // If entering throws, the half-entered session is unregistered and stopped so the
            // viewer is restored, then the error propagates.
            sessions.remove(viewer);
            session.stop();
            throw exception;
        }
    }

    public void play(UUID viewer) {
        require(viewer).play();
    }

    public void pause(UUID viewer) {
        require(viewer).pause();
    }

    public void togglePlay(UUID viewer) {
        require(viewer).togglePlay();
    }

    public void seek(UUID viewer, int ticks) {
        require(viewer).seek(ticks);
    }

    public void step(UUID viewer, int ticks) {
        require(viewer).step(ticks);
    }

    public void setSpeed(UUID viewer, double speed) {
        require(viewer).setSpeed(speed);
    }

    public void focusTarget(UUID viewer) {
        require(viewer).focusTarget();
    }

    public PlaybackSnapshot snapshot(UUID viewer) {
        return require(viewer).snapshot();
    }

    public ReplayData replay(UUID viewer) {
        return require(viewer).replay();
    }

    public void tick() {
        // Iterating a copy lets stop remove entries mid-loop; the null check skips keys no longer
        // present.
        for (UUID viewer : List.copyOf(sessions.keySet())) {
            ReplaySession session = sessions.get(viewer);
            if (session == null) continue;
            try {
                // A failing session is stopped with ERROR without affecting the others.
                if (session.tick()) stop(viewer, StopReason.COMPLETED);
            } catch (RuntimeException exception) {
                stop(viewer, StopReason.ERROR);
            }
        }
    }

    public void stop(UUID viewer, StopReason reason) {
        ReplaySession session = sessions.remove(viewer);
        if (session != null) session.stop();
    }

    public void stopAll(StopReason reason) {
        for (UUID viewer : List.copyOf(sessions.keySet())) stop(viewer, reason);
    }

    public boolean isWatching(UUID viewer) {
        return sessions.containsKey(viewer);
    }

    public Set<UUID> activeViewers() {
        return Set.copyOf(sessions.keySet());
    }

    private ReplaySession require(UUID viewer) {
        ReplaySession session = sessions.get(viewer);
        if (session == null) throw new IllegalStateException("Viewer is not watching a replay");
        return session;
    }
}
