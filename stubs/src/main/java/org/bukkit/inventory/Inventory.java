// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

/** Slots hold copies: what is set or read can be changed afterwards without touching the inventory. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public Component title() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return items[slot] == null ? null : items[slot].clone();
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    protected ItemStack[] getRange(int from, int length) {
        ItemStack[] copy = new ItemStack[length];
        for (int index = 0; index < length; index++) copy[index] = getItem(from + index);
        return copy;
    }

    /** A null array or a short one empties the slots it does not fill. */
    protected void setRange(int from, int length, ItemStack[] values) {
        if (values != null && values.length > length) throw new IllegalArgumentException("Too many items");
        for (int index = 0; index < length; index++) {
            setItem(from + index, values == null || index >= values.length ? null : values[index]);
        }
    }
}
