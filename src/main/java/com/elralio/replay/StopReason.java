/*
 * Enumerates nine reasons for which a replay playback can stop.
 */
package com.elralio.replay;

public enum StopReason {
    COMMAND,
    REPLACED,
    COMPLETED,
    DISCONNECT,
    DEATH,
    KICK,
    TELEPORT,
    PLUGIN_DISABLE,
    ERROR
}
