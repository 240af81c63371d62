/*
 * Identifies one block by world name and integer coordinates, used as a map key.
 */
package com.elralio.replay;

public record ReplayBlockPosition(String world, int x, int y, int z) {
}
