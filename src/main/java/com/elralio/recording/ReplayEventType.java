/*
 * Lists the kinds of recorded action that tag each ReplayEvent.
 */
package com.elralio.recording;

public enum ReplayEventType {
    SWING,
    ATTACK,
    DAMAGE,
    INTERACT,
    ITEM_USE,
    INVENTORY,
    ANIMATION,
    PROJECTILE,
    BLOCK_CHANGE,
    WORLD_CHANGE
}
