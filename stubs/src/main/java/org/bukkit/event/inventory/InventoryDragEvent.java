// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends Event implements Cancellable {
    private final HumanEntity who;
    private final Inventory top;

    public InventoryDragEvent(HumanEntity who, Inventory top) {
        this.who = who;
        this.top = top;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Inventory getInventory() {
        return top;
    }
}
