/*
 * Describes one filtered, paged request against the replay index. It checks the paging bounds and
 * normalizes the optional filters, so passing null for any of them means no filter.
 */
package com.elralio.storage;

import java.util.Locale;
import java.util.Optional;

public record ReplayQuery(
        int page,
        int pageSize,
        Optional<ReplayTrigger> trigger,
        Optional<ReplayStatus> status,
        Optional<String> text
) {

    public ReplayQuery {

        if (page < 0) throw new IllegalArgumentException("page must not be negative");
        if (pageSize <= 0 || pageSize > 100) throw new IllegalArgumentException("pageSize must be between 1 and 100");

        trigger = trigger == null ? Optional.empty() : trigger;
        status = status == null ? Optional.empty() : status;
        // Text is trimmed, and text that is empty or only whitespace becomes empty, adding no text
        // filter.
        text = text == null ? Optional.empty() : text.map(String::trim).filter(value -> !value.isEmpty());

    }

    public static ReplayQuery browserPage(int page) {
        return new ReplayQuery(page, 45, Optional.empty(), Optional.empty(), Optional.empty());
    }

    public int offset() {
        // multiplyExact throws ArithmeticException instead of wrapping; for example, page 3 at
        // size 45 gives an offset of 135.
        return Math.multiplyExact(page, pageSize);
    }

    public Optional<String> normalizedText() {
        return text.map(value -> value.toLowerCase(Locale.ROOT));
    }

}
