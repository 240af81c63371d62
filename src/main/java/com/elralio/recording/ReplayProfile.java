/*
 * Holds the identity of a recorded player or entity; ActorFrame refers to it by id, account name
 * and kind. Every reference field must be non-null, and kind, accountName and entityType must not
 * be blank.
 */
package com.elralio.recording;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record ReplayProfile(
        UUID id,
        String kind,
        String accountName,
        String displayName,
        String entityType,
        Optional<SkinProperty> skin,
        Map<String, String> staticMetadata
) {
    public ReplayProfile(
            UUID id,
            String kind,
            String accountName,
            String displayName,
            String entityType,
            Optional<SkinProperty> skin,
            Map<String, String> staticMetadata
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(accountName, "accountName");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(entityType, "entityType");
        Objects.requireNonNull(skin, "skin");
        // staticMetadata is copied before the blank checks, so null metadata throws
        // NullPointerException first, and the stored map is immutable.
        staticMetadata = Map.copyOf(staticMetadata);
        // displayName is only null-checked, so a blank display name is accepted.
        if (kind.isBlank() || accountName.isBlank() || entityType.isBlank()) {
            throw new IllegalArgumentException("Replay profile identity fields must not be blank");
        }
        this.id = id;
        this.kind = kind;
        this.accountName = accountName;
        this.displayName = displayName;
        this.entityType = entityType;
        this.skin = skin;
        this.staticMetadata = staticMetadata;
    }
}
