// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public record WrapperPlayServerEntityEquipment(int entityId, List<Equipment> equipment)
        implements PacketWrapper<WrapperPlayServerEntityEquipment> {
}
