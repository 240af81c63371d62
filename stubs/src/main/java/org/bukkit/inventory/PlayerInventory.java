// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Slots 0-35 storage (0-8 the hotbar), 36-39 boots, leggings, chestplate and helmet, 40 the off hand. */
public final class PlayerInventory extends Inventory implements EntityEquipment {
    private int heldSlot;

    public PlayerInventory(Player owner) {
        super(owner, 41, Component.text("Inventory"));
    }

    public ItemStack[] getStorageContents() {
        return getRange(0, 36);
    }

    public void setStorageContents(ItemStack[] items) {
        setRange(0, 36, items);
    }

    public ItemStack[] getArmorContents() {
        return getRange(36, 4);
    }

    public void setArmorContents(ItemStack[] items) {
        setRange(36, 4, items);
    }

    public ItemStack[] getExtraContents() {
        return getRange(40, 1);
    }

    public void setExtraContents(ItemStack[] items) {
        setRange(40, 1, items);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    @Override
    public ItemStack getItemInMainHand() {
        // Returns a copy, so changing the stack leaves the slot alone, while Paper's
        // getItemInMainHand gives a mirror whose changes reach the held item.
        return orAir(heldSlot);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(40);
    }

    @Override
    public ItemStack getHelmet() {
        return orAir(39);
    }

    @Override
    public ItemStack getChestplate() {
        return orAir(38);
    }

    @Override
    public ItemStack getLeggings() {
        return orAir(37);
    }

    @Override
    public ItemStack getBoots() {
        return orAir(36);
    }

    private ItemStack orAir(int slot) {
        ItemStack item = getItem(slot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
