/*
 * Replay row states, stored by name in the status column.
 */
package com.elralio.storage;

public enum ReplayStatus {
    AVAILABLE,
    MISSING,
    CORRUPT
}
