/*
 * Runs one viewer's replay: it owns a timeline, passes its snapshots to the renderer and keeps the
 * viewer's progress display current through the gateway. enter starts setup, but the first render
 * waits for the gateway's ready callback, and until then tick does nothing. Every render passes
 * the last rendered snapshot as previous alongside the current one. stop runs only once and
 * restores the viewer state captured before entering.
 */
package com.elralio.replay;

import com.elralio.storage.ReplayData;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReplaySession {
    private final UUID viewer;
    private final ViewerState viewerState;
    private final ViewerGateway gateway;
    private final ReplayRenderer renderer;
    private final PlaybackTimeline timeline;
    /**
     * stopped guards against a late ready callback and a second stop; ready gates ticking until
     * the first render has succeeded.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final AtomicBoolean ready = new AtomicBoolean();
    private PlaybackSnapshot previous;

    ReplaySession(UUID viewer, ViewerState viewerState, ViewerGateway gateway, ReplayRenderer renderer, PlaybackTimeline timeline) {
        this.viewer = viewer;
        this.viewerState = viewerState;
        this.gateway = gateway;
        this.renderer = renderer;
        this.timeline = timeline;
        // Initial snapshot handed to the gateway on entry.
        this.previous = timeline.snapshot();
    }

    void enter(Runnable onFailure) {
        renderer.prepare(viewer, timeline.replay());
        gateway.enter(viewer, previous);
        updateProgress();
        gateway.whenReady(viewer, () -> {
            if (stopped.get()) return;
            try {
                PlaybackSnapshot current = timeline.snapshot();
                // No previous snapshot is passed for the first render.
                renderer.render(viewer, null, current);
                previous = current;
                ready.set(true);
                updateProgress();
            } catch (RuntimeException ignored) {
                // Render failures inside the callback are reported through onFailure instead of
                // propagating to the gateway.
                onFailure.run();
            }
        });
    }

    void play() {
        timeline.play();
        updateProgress();
    }

    void pause() {
        timeline.pause();
        updateProgress();
    }

    void togglePlay() {
        if (timeline.playing()) timeline.pause();
        else timeline.play();
        updateProgress();
    }

    void seek(int ticks) {
        timeline.seekTicks(ticks);
        renderCurrent();
        updateProgress();
    }

    void step(int ticks) {
        timeline.step(ticks);
        renderCurrent();
        updateProgress();
    }

    void setSpeed(double speed) {
        timeline.setSpeed(speed);
        updateProgress();
    }

    void focusTarget() {
        gateway.focusTarget(viewer, timeline.snapshot());
    }

    PlaybackSnapshot snapshot() {
        return timeline.snapshot();
    }

    ReplayData replay() {
        return timeline.replay();
    }

    boolean tick() {
        // Before the first render, or while paused or finished, the timeline is left untouched.
        if (!ready.get() || !timeline.playing()) return false;
        PlaybackSnapshot current = timeline.advanceOneServerTick();
        renderer.render(viewer, previous, current);
        previous = current;
        updateProgress();
        // Returning true tells the caller that playback reached the end.
        return timeline.finished();
    }

    void stop() {
        // Only the first call does anything; the nested finally blocks restore the viewer state
        // even if clearing the renderer or the progress display throws.
        if (!stopped.compareAndSet(false, true)) return;
        try {
            renderer.clear(viewer);
        } finally {
            try {
                gateway.clearProgress(viewer);
            } finally {
                gateway.restore(viewer, viewerState);
            }
        }
    }

    /**
     * Seeks and steps render immediately, even while paused.
     */
    private void renderCurrent() {
        PlaybackSnapshot current = timeline.snapshot();
        renderer.render(viewer, previous, current);
        previous = current;
    }

    private void updateProgress() {
        gateway.updateProgress(viewer, ReplayProgressDisplay.create(
                timeline.state(),
                timeline.positionTicks(),
                timeline.durationTicks(),
                timeline.speed()
        ));
    }
}
