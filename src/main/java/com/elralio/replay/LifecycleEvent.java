/*
 * Lifecycle triggers that end a replay, mapped by name onto stop reasons.
 */
package com.elralio.replay;

public enum LifecycleEvent {
    DISCONNECT,
    DEATH,
    KICK,
    TELEPORT,
    PLUGIN_DISABLE
}
