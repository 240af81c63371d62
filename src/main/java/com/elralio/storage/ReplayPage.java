/*
 * Holds one page of query results together with the total number of matching rows, from which the
 * navigation flags and page count are derived.
 */
package com.elralio.storage;

import java.util.List;
import java.util.Objects;

public record ReplayPage(ReplayQuery query, List<ReplayMetadata> entries, long totalEntries) {

    public ReplayPage {

        Objects.requireNonNull(query, "query");
        entries = List.copyOf(entries);

        // A page can never hold more entries than the query's pageSize.
        if (totalEntries < 0 || entries.size() > query.pageSize()) {
            throw new IllegalArgumentException("Invalid replay page size or total");
        }

    }

    public boolean hasPrevious() {
        return query.page() > 0;
    }

    public boolean hasNext() {
        return (long) query.offset() + query.pageSize() < totalEntries;
    }

    public int totalPages() {
        // Ceiling division: 91 entries at size 45 gives (91 + 44) / 45 = 3. An empty result still
        // reports one page.
        return totalEntries == 0 ? 1 : (int) ((totalEntries + query.pageSize() - 1) / query.pageSize());
    }

}
