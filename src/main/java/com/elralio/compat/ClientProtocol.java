/*
 * Client description whose constructor rejects a null or blank name and any negative protocol id.
 */
package com.elralio.compat;

public record ClientProtocol(String name, int protocolId, boolean bedrock) {
    public ClientProtocol {
        if (name == null || name.isBlank() || protocolId < 0) {
            throw new IllegalArgumentException("Invalid client protocol");
        }
    }
}
