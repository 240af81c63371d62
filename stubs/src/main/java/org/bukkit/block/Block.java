// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public boolean isPassable() {
        // Only air counts as passable; Paper also calls blocks without collision, such as a
        // sunflower, passable.
        return getType().isAir();
    }

    public BlockData getBlockData() {
        return getType().createBlockData();
    }

    public BlockState getState() {
        return new BlockState(getType());
    }
}
