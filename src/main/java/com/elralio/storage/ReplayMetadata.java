/*
 * An immutable description of one stored replay, checked on construction. Every instance has a
 * positive id, a non-negative duration, non-null target, time and trigger, non-blank required
 * text, and reporter fields that are either both set or both null.
 */
package com.elralio.storage;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record ReplayMetadata(
        long id,
        UUID targetId,
        String targetName,
        UUID reporterId,
        String reporterName,
        String reason,
        Instant createdAt,
        int durationTicks,
        String fileName,
        ReplayTrigger trigger,
        String minecraftVersion,
        String platform
) {

    public ReplayMetadata {

        if (id <= 0) {
            throw new IllegalArgumentException("id must be greater than zero");
        }

        Objects.requireNonNull(targetId, "targetId");
        requireText(targetName, "targetName");
        requireText(reason, "reason");
        Objects.requireNonNull(createdAt, "createdAt");

        if (durationTicks < 0) {
            throw new IllegalArgumentException("durationTicks cannot be negative");
        }

        requireText(fileName, "fileName");
        Objects.requireNonNull(trigger, "trigger");
        requireText(minecraftVersion, "minecraftVersion");
        requireText(platform, "platform");

        // The reporter id and name form a pair: both null, or both set. A record with only one of
        // them is rejected.
        if ((reporterId == null) != (reporterName == null)) {
            throw new IllegalArgumentException(
                    "reporterId and reporterName must both be present or absent"
            );
        }

    }

    private static void requireText(String value, String name) {

        // isBlank also rejects strings made only of whitespace, such as a few spaces.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }

    }

}
