// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EntityPickupItemEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final ItemStack item;

    public EntityPickupItemEvent(LivingEntity entity, ItemStack item) {
        this.entity = entity;
        this.item = item;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public ItemStack getItem() {
        return item;
    }
}
