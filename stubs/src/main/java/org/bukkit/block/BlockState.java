// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.block;

import org.bukkit.Material;

/** The type a block had when the state was taken. */
public final class BlockState {
    private final Material type;

    public BlockState(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }
}
