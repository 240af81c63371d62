/*
 * Builds tab-completion suggestions by matching the typed prefix against candidates without regard
 * to case, and returns the matches sorted ignoring case. Permission-tagged options are first
 * filtered by a check the caller supplies.
 */
package com.elralio.command;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public final class CompletionEngine {
    /**
     * Permission filtering runs before prefix matching, so a denied option is never suggested. An
     * empty prefix matches every permitted value: "" yields all granted words, while "W" keeps
     * only words starting with w, such as watch. Lowercasing uses Locale.ROOT, so results do not
     * depend on the server's default locale.
     */
    public List<String> completeOptions(
            String prefix, Collection<CommandOption> options, Predicate<String> permissionCheck) {
        String normalizedPrefix = normalize(prefix);
        return options.stream()
                .filter(option -> permissionCheck.test(option.permission()))
                .map(CommandOption::value)
                .filter(value -> normalize(value).startsWith(normalizedPrefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public List<String> completeValues(String prefix, Collection<String> values) {
        String normalizedPrefix = normalize(prefix);
        return values.stream()
                .filter(value -> normalize(value).startsWith(normalizedPrefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    private String normalize(String value) {
        return value.toLowerCase(Locale.ROOT);
    }
}
