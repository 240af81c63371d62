/*
 * Describes the browser's 54 slots before any items are drawn. Slots 0 to 44 hold the page's
 * replays in order. Slots 45 to 53 are fixed controls whose enabled flag comes from paging state,
 * the query and the search permission. The constructor copies the slot list and requires exactly
 * 54 entries.
 */
package com.elralio.gui;

import com.elralio.storage.ReplayPage;
import com.elralio.storage.ReplayQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record ReplayBrowserModel(ReplayPage page, ReplayQuery query, List<ReplayBrowserSlot> slots) {
    public static final int SIZE = 54;
    public static final int ENTRY_SLOTS = 45;

    public ReplayBrowserModel {
        Objects.requireNonNull(page, "page");
        Objects.requireNonNull(query, "query");
        slots = List.copyOf(slots);
        if (slots.size() != SIZE) {
            throw new IllegalArgumentException("Replay browser must contain 54 slots");
        }
    }

    public static ReplayBrowserModel from(ReplayPage page, ReplayQuery query, PermissionView permissions) {
        List<ReplayBrowserSlot> slots = new ArrayList<>();
        for (int slot = 0; slot < ENTRY_SLOTS; slot++) {
            // A page with 3 entries fills slots 0 to 2 with replays and slots 3 to 44 with empty
            // slots; entries past the 45th are never shown.
            slots.add(slot < page.entries().size()
                ? ReplayBrowserSlot.replay(page.entries().get(slot))
                : ReplayBrowserSlot.empty());
        }
        // Pads with placeholders so that slots.set can replace indices 45 to 53 below.
        while (slots.size() < SIZE) {
            slots.add(ReplayBrowserSlot.empty());
        }
        boolean filters = permissions.has("elralio.replay.search");
        slots.set(45, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.PREVIOUS, page.hasPrevious()));
        slots.set(46, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.TRIGGER_FILTER, filters));
        slots.set(47, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.STATUS_FILTER, filters));
        // Clear is enabled only when the player may search and a trigger, status or text filter is
        // actually set.
        slots.set(48, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.CLEAR_FILTERS,
            filters && (query.trigger().isPresent() || query.status().isPresent() || query.text().isPresent())));
        slots.set(49, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.REFRESH, true));
        // The page indicator is display only, so it is disabled and clicks on it resolve to
        // nothing.
        slots.set(50, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.PAGE, false));
        slots.set(51, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.HELP, true));
        slots.set(52, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.CLOSE, true));
        slots.set(53, ReplayBrowserSlot.control(ReplayBrowserSlot.Kind.NEXT, page.hasNext()));
        return new ReplayBrowserModel(page, query, slots);
    }
}
