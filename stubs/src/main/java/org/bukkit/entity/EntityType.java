// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, COW, PIG, SHEEP, VILLAGER, ARROW;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
