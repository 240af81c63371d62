package com.elralio.report;

/**
 * Whether a report may go ahead and, when it may not, the whole seconds left of the longest wait.
 */
public record CooldownResult(boolean allowed, long remainingSeconds) {
}
