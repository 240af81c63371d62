// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** getInventory is the top inventory of the view; getClickedInventory the one the raw slot lies in. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity who;
    private final Inventory top;
    private final Inventory clicked;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(HumanEntity who, Inventory top, Inventory clicked, int rawSlot, ClickType click) {
        this.who = who;
        this.top = top;
        this.clicked = clicked;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Inventory getInventory() {
        return top;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }
}
