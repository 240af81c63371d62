/*
 * Chooses the spawn-entity packet for server protocol numbers at or above
 * MINECRAFT_1_20_2_PROTOCOL.
 */
package com.elralio.replay;

public final class ReplaySpawnPacketPolicy {
    private static final int MINECRAFT_1_20_2_PROTOCOL = 764;

    private ReplaySpawnPacketPolicy() {
    }

    public static boolean usesSpawnEntity(int serverProtocolVersion) {
        return serverProtocolVersion >= MINECRAFT_1_20_2_PROTOCOL;
    }
}
