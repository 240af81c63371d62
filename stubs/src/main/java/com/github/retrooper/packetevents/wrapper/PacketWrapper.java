// Stand-in for PacketEvents, written for this project from the plug-in's calls; not the real library.
package com.github.retrooper.packetevents.wrapper;

/** A packet as the values it carries. */
public interface PacketWrapper<T extends PacketWrapper<T>> {
    /** WrapperPlayServerEntityHeadLook is ENTITY_HEAD_LOOK. */
    default String packetName() {
        return getClass().getSimpleName().replace("WrapperPlayServer", "").replaceAll("([a-z])([A-Z])", "$1_$2")
                .toUpperCase(java.util.Locale.ROOT);
    }
}
