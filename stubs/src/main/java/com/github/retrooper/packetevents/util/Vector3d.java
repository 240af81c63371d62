// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.util;

public record Vector3d(double x, double y, double z) {
}
