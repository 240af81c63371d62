// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.block.data;

import org.bukkit.Material;

public final class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public String getAsString() {
        return material.getKey().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData that && material == that.material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }
}
