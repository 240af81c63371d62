/*
 * Shows a summary of one replay in a 27-slot inventory tagged as DETAILS with the replay id. It
 * holds a single book titled with the target's name, whose lore gives the reason and the counts of
 * frames, nearby actors, events and packets.
 */
package com.elralio.gui;

import com.elralio.storage.ReplayData;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ReplayDetailsMenu {
    public void open(Player player, ReplayData replay) {
        Inventory inventory = Bukkit.createInventory(
            new ReplayMenuHolder(ReplayMenuHolder.Type.DETAILS, null, replay.metadata().id()),
            27,
            Component.text("Replay #" + replay.metadata().id()));
        ItemStack book = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta meta = book.getItemMeta();
        meta.displayName(Component.text(replay.metadata().targetName()));
        meta.lore(List.of(
            Component.text("Reason: " + replay.metadata().reason()),
            Component.text("Frames: " + replay.frames().size()),
            Component.text("Nearby actors: " + replay.actors().size()),
            Component.text("Events: " + replay.events().size()),
            Component.text("Packets: " + replay.packets().size())));
        book.setItemMeta(meta);
        // Slot 13 is the centre of the three-row inventory.
        inventory.setItem(13, book);
        player.openInventory(inventory);
    }
}
