// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.inventory.InventoryHolder;

public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    protected HumanEntity(Server server, UUID uniqueId, Location location) {
        super(server, uniqueId, EntityType.PLAYER, location);
    }
}
