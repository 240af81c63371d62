/*
 * Picks the features a client can receive: Bedrock clients get only ghosts and cosmetic skipping,
 * while Java clients gain more as their protocol id passes thresholds.
 */
package com.elralio.compat;

public final class ProtocolFallbacks {
    private static final int DISPLAY_ENTITY_PROTOCOL = 762;
    private static final int ITEM_COMPONENT_PROTOCOL = 766;

    private ProtocolFallbacks() {
    }

    public static ProtocolRepresentation forClient(ClientProtocol client) {
        if (client.bedrock()) {
            return new ProtocolRepresentation(true, false, false, false, true);
        }
        // Two features share one threshold, so protocol 764 gets display entities and modern
        // particles but no item components.
        return new ProtocolRepresentation(
            true,
            client.protocolId() >= DISPLAY_ENTITY_PROTOCOL,
            client.protocolId() >= ITEM_COMPONENT_PROTOCOL,
            client.protocolId() >= DISPLAY_ENTITY_PROTOCOL,
            true);
    }
}
