/*
 * Inventory holder that carries a menu type plus the query or replay id that opened it; either may
 * be null depending on the type.
 */
package com.elralio.gui;

import com.elralio.storage.ReplayQuery;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Tags Elralio inventories by type. The browser sets query, and details sets replayId.
 */
public final class ReplayMenuHolder implements InventoryHolder {
    private final Type type;
    private final ReplayQuery query;
    /**
     * Boxed so it can be null when no replay applies, as in the browser.
     */
    private final Long replayId;

    public enum Type {
        BROWSER,
        DETAILS,
        DELETE_CONFIRM
    }

    public ReplayMenuHolder(Type type, ReplayQuery query, Long replayId) {
        this.type = type;
        this.query = query;
        this.replayId = replayId;
    }

    public Type type() {
        return type;
    }

    public ReplayQuery query() {
        return query;
    }

    public Long replayId() {
        return replayId;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
