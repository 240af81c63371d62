package com.elralio.recording;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Holds the newest capacity entries: once full, each add drops the oldest. Used from the main
 * thread only, like the rest of RecorderManager's buffers.
 */
public final class TickRingBuffer<T> {
    private final int capacity;
    private final ArrayDeque<T> entries = new ArrayDeque<>();

    public TickRingBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be greater than zero");
        }
        this.capacity = capacity;
    }

    public void add(T value) {
        if (entries.size() == capacity) {
            entries.removeFirst();
        }
        entries.addLast(value);
    }

    /**
     * Oldest first, as an unmodifiable copy that later adds do not change.
     */
    public List<T> snapshot() {
        return List.copyOf(entries);
    }
}
