package com.elralio.replay;

/**
 * Actions a replay viewer can trigger; ReplayToolbar places them in numbered slots.
 */
public enum ReplayControl {
    SEEK_BACK_10S,
    PREVIOUS_TICK,
    PLAY_PAUSE,
    SPEED_CYCLE,
    INSPECT,
    TELEPORT_TO_TARGET,
    SEEK_FORWARD_10S,
    NEXT_TICK,
    EXIT
}
