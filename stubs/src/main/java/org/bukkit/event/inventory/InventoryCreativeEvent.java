// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

/** A click in the creative inventory screen, where the client sets slots itself. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(HumanEntity who, Inventory inventory, int slot) {
        super(who, inventory, inventory, slot, ClickType.LEFT);
    }
}
