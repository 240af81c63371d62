/*
 * Flags for which replay features a given client can be shown.
 */
package com.elralio.compat;

public record ProtocolRepresentation(
    boolean playerGhosts,
    boolean displayEntities,
    boolean itemComponents,
    boolean modernParticles,
    boolean skipUnsupportedCosmetics) {
}
