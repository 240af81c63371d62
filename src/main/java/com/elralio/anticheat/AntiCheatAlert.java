/*
 * Immutable alert holding the player, check name, severity, confidence and time it occurred.
 */
package com.elralio.anticheat;

import java.time.Instant;
import java.util.UUID;

public record AntiCheatAlert(
        UUID playerId,
        String check,
        double severity,
        double confidence,
        Instant occurredAt) {
}
