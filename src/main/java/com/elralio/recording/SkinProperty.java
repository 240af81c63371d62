/*
 * Holds a skin value with its signature; both must be non-null and non-blank, and ReplayProfile
 * keeps it as an optional skin.
 */
package com.elralio.recording;

import java.util.Objects;

public record SkinProperty(String value, String signature) {
    public SkinProperty(String value, String signature) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(signature, "signature");
        if (value.isBlank() || signature.isBlank()) {
            throw new IllegalArgumentException("Skin value and signature must not be blank");
        }
        this.value = value;
        this.signature = signature;
    }
}
