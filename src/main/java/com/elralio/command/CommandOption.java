/*
 * Pairs a command word with the permission needed to use it; neither part may be null.
 */
package com.elralio.command;

import java.util.Objects;

public record CommandOption(String value, String permission) {
    public CommandOption {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(permission, "permission");
    }
}
