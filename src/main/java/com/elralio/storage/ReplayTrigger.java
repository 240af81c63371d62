/*
 * What caused a replay, stored by name in trigger_source.
 */
package com.elralio.storage;

public enum ReplayTrigger {
    PLAYER_REPORT,
    STAFF_CAPTURE,
    ANTICHEAT
}
