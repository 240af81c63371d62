package com.elralio.report;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-reporter waits: one between any two accepted reports, and one before the same target may be
 * reported again. Reporters are the keys ElralioCommandHandler builds, so the console's reports do
 * not hold back players. Called on the main thread only.
 */
public final class ReportCooldowns {
    private final Duration cooldown;
    private final Duration sameTargetCooldown;
    private final Map<String, Instant> lastReports = new HashMap<>();
    private final Map<String, Map<UUID, Instant>> lastTargetReports = new HashMap<>();

    public ReportCooldowns(long cooldownSeconds, long sameTargetCooldownSeconds) {
        this.cooldown = Duration.ofSeconds(cooldownSeconds);
        this.sameTargetCooldown = Duration.ofSeconds(sameTargetCooldownSeconds);
    }

    /**
     * An allowed try is recorded as the reporter's latest report, overall and for the target. A
     * refused try records nothing and returns the longest running wait, rounded up so it is never
     * 0.
     */
    public CooldownResult tryAcquire(String reporterKey, UUID target, Instant now) {
        Duration overall = remaining(lastReports.get(reporterKey), cooldown, now);
        Duration sameTarget = remaining(
                lastTargetReports.getOrDefault(reporterKey, Map.of()).get(target), sameTargetCooldown, now);
        Duration longest = overall.compareTo(sameTarget) >= 0 ? overall : sameTarget;
        if (longest.isPositive()) {
            return new CooldownResult(false, longest.getSeconds() + (longest.getNano() > 0 ? 1 : 0));
        }
        lastReports.put(reporterKey, now);
        lastTargetReports.computeIfAbsent(reporterKey, ignored -> new HashMap<>()).put(target, now);
        return new CooldownResult(true, 0);
    }

    private static Duration remaining(Instant last, Duration wait, Instant now) {
        return last == null ? Duration.ZERO : wait.minus(Duration.between(last, now));
    }
}
