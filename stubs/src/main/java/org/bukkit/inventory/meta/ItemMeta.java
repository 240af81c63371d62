// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * ItemMeta is a concrete class here, so new ItemMeta() works; in Paper it is an interface, and a
 * meta comes from an ItemStack or the item factory.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(List<Component> lines) {
        lore = lines == null ? null : List.copyOf(lines);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && getClass() == that.getClass() && Objects.equals(displayName, that.displayName)
                && Objects.equals(lore, that.lore) && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }

    @Override
    public String toString() {
        var plain = PlainTextComponentSerializer.plainText();
        return "\"" + (displayName == null ? "" : plain.serialize(displayName)) + "\""
                + (lore == null ? "" : " lore " + lore.stream().map(plain::serialize).toList())
                + (data.isEmpty() ? "" : " data " + data);
    }
}
