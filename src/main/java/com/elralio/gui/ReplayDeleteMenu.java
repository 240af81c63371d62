/*
 * Opens a 27-slot confirmation menu for deleting one replay. The menu's holder carries the
 * DELETE_CONFIRM type and the replay id, so the click handler can tell which replay it belongs to
 * without reading the title.
 */
package com.elralio.gui;

import com.elralio.storage.ReplayMetadata;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ReplayDeleteMenu {
    /**
     * Builds a 27-slot confirmation. ReplayMenuListener deletes on slot 11 and closes on slot 15.
     */
    public void open(Player player, ReplayMetadata replay) {
        Inventory inventory = Bukkit.createInventory(
            new ReplayMenuHolder(ReplayMenuHolder.Type.DELETE_CONFIRM, null, replay.id()),
            27,
            Component.text("Delete replay #" + replay.id() + "?"));
        inventory.setItem(11, item(Material.TNT, "Delete replay #" + replay.id(),
            "Target: " + replay.targetName()));
        inventory.setItem(15, item(Material.BARRIER, "Cancel", "Keep this replay"));
        player.openInventory(inventory);
    }

    /**
     * Builds an item with a name and one lore line. The meta is edited on the object returned by
     * getItemMeta and has to be set back, or the name and lore do not show.
     */
    private ItemStack item(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        meta.lore(List.of(Component.text(lore)));
        item.setItemMeta(meta);
        return item;
    }
}
