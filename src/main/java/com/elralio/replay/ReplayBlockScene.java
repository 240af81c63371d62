/*
 * Rebuilds block states for any replay tick from block-change events. The constructor extracts
 * transitions, orders them by tick and then by event order, and records each position's material
 * before its first change. Queries start from those initial materials and apply the ordered
 * changes up to the requested tick.
 */
package com.elralio.replay;

import com.elralio.recording.ReplayEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReplayBlockScene {
    private final List<TimedTransition> transitions;
    private final Map<ReplayBlockPosition, String> initialStates;

    public ReplayBlockScene(List<ReplayEvent> events) {
        List<TimedTransition> parsed = new ArrayList<>();
        // Events that carry no block transition are skipped.
        events.forEach(event -> ReplayVisualEffect.blockTransition(event).ifPresent(change -> parsed.add(new TimedTransition(event.tick(), event.order(), new ReplayBlockPosition(change.world(), change.x(), change.y(), change.z()), change.beforeMaterial(), change.afterMaterial()))));
        parsed.sort(Comparator.comparingLong(TimedTransition::tick).thenComparingInt(TimedTransition::order));
        transitions = List.copyOf(parsed);
        Map<ReplayBlockPosition, String> initial = new LinkedHashMap<>();
        // putIfAbsent keeps the before-material of each position's earliest change, the state
        // shown before anything changed.
        transitions.forEach(change -> initial.putIfAbsent(change.position(), change.beforeMaterial()));
        initialStates = Map.copyOf(initial);
    }

    public Map<ReplayBlockPosition, String> statesBefore(long tick) {
        return states(tick, false);
    }

    public Map<ReplayBlockPosition, String> statesAt(long tick) {
        return states(tick, true);
    }

    public boolean isEmpty() {
        return transitions.isEmpty();
    }

    private Map<ReplayBlockPosition, String> states(long tick, boolean inclusive) {
        Map<ReplayBlockPosition, String> result = new LinkedHashMap<>(initialStates);
        for (TimedTransition change : transitions) {
            // Because transitions are sorted, the first one past the cutoff ends the loop; the
            // exclusive form also stops at changes on the tick itself, so statesBefore(50) omits
            // changes at 50 that statesAt(50) applies.
            if (change.tick() > tick || (!inclusive && change.tick() == tick)) break;
            result.put(change.position(), change.afterMaterial());
        }
        return Map.copyOf(result);
    }

    private record TimedTransition(long tick, int order, ReplayBlockPosition position, String beforeMaterial, String afterMaterial) {
    }
}
