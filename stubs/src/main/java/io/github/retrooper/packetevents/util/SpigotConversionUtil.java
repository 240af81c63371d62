// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.item.ItemStack;

public final class SpigotConversionUtil {
    private SpigotConversionUtil() {
    }

    public static ItemStack fromBukkitItemStack(org.bukkit.inventory.ItemStack item) {
        return new ItemStack(item.getType().getKey().toString(), item.getType().isAir() ? 0 : item.getAmount());
    }
}
