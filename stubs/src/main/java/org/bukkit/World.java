// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** A flat world: bedrock at the bottom, stone up to y 62, grass at y 63, air above, plus changed blocks. */
public final class World {
    private final Server server;
    private final String name;
    private final NamespacedKey key;
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    private long time;

    World(Server server, String name, NamespacedKey key) {
        this.server = server;
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.floorMod(time, 24000L);
    }

    void tick() {
        setTime(time + 1);
    }

    public int getMinHeight() {
        // Every world here reaches from -64 to 320 and has the same flat terrain; on Paper the
        // nether and the end span 0 to 256.
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        Material material = changed.get(List.of(x, y, z));
        if (material != null) return material;
        if (y < getMinHeight() || y >= getMaxHeight() || y > 63) return Material.AIR;
        return y == getMinHeight() ? Material.BEDROCK : y == 63 ? Material.GRASS_BLOCK : Material.STONE;
    }

    public void setType(int x, int y, int z, Material material) {
        changed.put(List.of(x, y, z), material);
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getType(x, y, z).isAir()) return y;
        }
        return getMinHeight();
    }

    public List<Entity> getEntities() {
        return server.entities().stream().filter(entity -> entity.getWorld() == this).toList();
    }
}
