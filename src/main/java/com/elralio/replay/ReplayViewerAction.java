/*
 * Actions a replay viewer might attempt, checked against ReplayViewerRestrictions.
 */
package com.elralio.replay;

public enum ReplayViewerAction {
    FLY,
    USE_CONTROL,
    CREATE_ITEM,
    CHANGE_INVENTORY,
    BREAK_BLOCK,
    PLACE_BLOCK,
    INTERACT_WORLD,
    DROP_ITEM,
    PICK_UP_ITEM,
    SWAP_HANDS
}
