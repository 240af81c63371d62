// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    /**
     * Only these materials exist in this stub, while Paper's Material has every block and item, so
     * matchMaterial gives null for any other name.
     */
    AIR(true), CAVE_AIR(true), VOID_AIR(true), STONE(true), GRASS_BLOCK(true), DIRT(true), COBBLESTONE(true),
    OAK_PLANKS(true), OAK_LOG(true), SAND(true), GLASS(true), BEDROCK(true), TNT(true), BARRIER(true),
    PLAYER_HEAD(true), HOPPER(true), COMPARATOR(true), SUNFLOWER(true), OAK_DOOR(true),
    CLOCK(false), ARROW(false), SPECTRAL_ARROW(false), SUGAR(false), BOOK(false), WRITABLE_BOOK(false),
    COMPASS(false), PAPER(false), BOW(false), DIAMOND_SWORD(false), BREAD(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAir() {
        return name().endsWith("AIR");
    }

    public boolean isBlock() {
        return block;
    }

    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException(this + " is not a block");
        return new BlockData(this);
    }

    /** Accepts "stone", "STONE" or "minecraft:stone"; null for an unknown name. */
    public static Material matchMaterial(String name) {
        String plain = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(plain)) return material;
        }
        return null;
    }
}
