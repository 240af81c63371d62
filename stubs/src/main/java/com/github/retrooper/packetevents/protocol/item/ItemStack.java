// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.protocol.item;

/** An item as a packet carries it: its type key and amount. */
public record ItemStack(String type, int amount) {
}
