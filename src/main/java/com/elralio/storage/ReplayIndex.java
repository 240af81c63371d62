/*
 * Stores replay metadata in one SQLite table and answers lookups, listings and filtered paged
 * queries over it. The constructor only opens the connection, and initialize must run before the
 * other calls so that the table and its status column exist. Every public method is synchronized
 * on the instance, so one thread at a time uses the single shared Connection. readMetadata maps
 * each row to a ReplayMetadata, and query builds its WHERE clause once in queryParts and reuses it
 * for both the count and the page.
 */
package com.elralio.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class ReplayIndex implements AutoCloseable {

    /**
     * One connection is held for the object's whole lifetime and is released only by close.
     */
    private final Connection connection;

    public ReplayIndex(Path database) throws SQLException, IOException {

        Path absolute = database.toAbsolutePath();
        Path parent = absolute.getParent();

        // SQLite creates the database file but not its folders, so missing parents are made first;
        // a bare file name has no parent and skips this step.
        if (parent != null) Files.createDirectories(parent);

        connection = DriverManager.getConnection("jdbc:sqlite:" + absolute);

    }

    public synchronized void initialize() throws SQLException {

        try (var statement = connection.createStatement()) {

            // WAL journal mode lets readers keep reading while a write is in progress.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA foreign_keys=ON");
            statement.execute(CREATE_TABLE);

        }

        // Adds the status column to a replays table created without it; on a fresh table
        // CREATE_TABLE already defines it, and this call does nothing.
        ensureColumn("status", "TEXT NOT NULL DEFAULT 'AVAILABLE'");

    }

    public synchronized void insert(ReplayMetadata metadata) throws SQLException {

        String sql = """
                INSERT INTO replays (
                    id, target_uuid, target_name, reporter_uuid, reporter_name, reason,
                    created_at, duration_ticks, file_name, trigger_source,
                    minecraft_version, platform
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setLong(1, metadata.id());
            statement.setString(2, metadata.targetId().toString());
            statement.setString(3, metadata.targetName());
            // The reporter is optional, so a null UUID is stored as SQL NULL, and readMetadata
            // turns it back into null.
            statement.setString(4, metadata.reporterId() == null
                    ? null
                    : metadata.reporterId().toString());
            statement.setString(5, metadata.reporterName());
            statement.setString(6, metadata.reason());
            // Timestamps are stored as epoch milliseconds, which drops sub-millisecond precision
            // and makes ordering by created_at numeric.
            statement.setLong(7, metadata.createdAt().toEpochMilli());
            statement.setInt(8, metadata.durationTicks());
            statement.setString(9, metadata.fileName());
            // The trigger is stored by its enum name and read back with valueOf, so renaming a
            // constant makes existing rows throw when read.
            statement.setString(10, metadata.trigger().name());
            statement.setString(11, metadata.minecraftVersion());
            statement.setString(12, metadata.platform());
            // Both id (the primary key) and file_name (UNIQUE) must be new, so inserting a
            // duplicate of either throws SQLException.
            statement.executeUpdate();

        }

    }

    public synchronized Optional<ReplayMetadata> find(long id) throws SQLException {

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM replays WHERE id = ?")) {

            statement.setLong(1, id);

            try (ResultSet result = statement.executeQuery()) {

                // id is the primary key, so at most one row can match.
                return result.next()
                        ? Optional.of(readMetadata(result))
                        : Optional.empty();

            }

        }

    }

    public synchronized List<ReplayMetadata> list(int limit) throws SQLException {

        // Zero and negative limits are rejected before any SQL runs.
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be greater than zero");
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM replays ORDER BY created_at DESC, id DESC LIMIT ?")) {

            statement.setInt(1, limit);

            try (ResultSet result = statement.executeQuery()) {

                List<ReplayMetadata> metadata = new ArrayList<>();

                while (result.next()) {
                    metadata.add(readMetadata(result));
                }

                // The caller gets an unmodifiable copy.
                return List.copyOf(metadata);

            }

        }

    }

    public synchronized ReplayPage query(ReplayQuery query) throws SQLException {

        var parts = queryParts(query);
        long total;

        // The total counts every row matching the filters while ignoring LIMIT and OFFSET, so
        // ReplayPage can compute page counts and hasNext.
        try (PreparedStatement count = connection.prepareStatement(
                "SELECT COUNT(*) FROM replays" + parts.where())) {

            bind(count, parts.parameters());
            try (ResultSet result = count.executeQuery()) {
                total = result.getLong(1);
            }

        }

        String sql = "SELECT * FROM replays" + parts.where() +
                " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {

            // bind returns the next free placeholder index. With only a text filter, three
            // parameters are bound, so pageSize goes to placeholder 4 and the offset to 5.
            int next = bind(statement, parts.parameters());
            statement.setInt(next++, query.pageSize());
            // query.offset() uses multiplyExact and throws ArithmeticException for a page far
            // enough out to overflow int.
            statement.setInt(next, query.offset());

            try (ResultSet result = statement.executeQuery()) {

                List<ReplayMetadata> entries = new ArrayList<>();

                while (result.next()) entries.add(readMetadata(result));

                return new ReplayPage(query, entries, total);

            }

        }

    }

    /**
     * An unknown id updates no rows and raises no error.
     */
    public synchronized void setStatus(long id, ReplayStatus status) throws SQLException {

        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE replays SET status = ? WHERE id = ?")) {

            statement.setString(1, status.name());
            statement.setLong(2, id);
            statement.executeUpdate();

        }

    }

    public synchronized boolean delete(long id) throws SQLException {

        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM replays WHERE id = ?")) {

            statement.setLong(1, id);
            // Returns true only when a row with that id existed and was removed.
            return statement.executeUpdate() == 1;

        }

    }

    /**
     * Returns one above the largest stored id, or 1 for an empty table. With ids 1, 2 and 5 it
     * returns 6, and after row 5 is deleted it returns 3 again.
     */
    public synchronized long nextId() throws SQLException {

        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM replays")) {

            return result.getLong(1);

        }

    }

    private QueryParts queryParts(ReplayQuery query) {

        // Starting with 1=1 lets each filter append an AND clause without checking whether it
        // comes first.
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        List<Object> parameters = new ArrayList<>();

        // Parameters are added in the same order as their placeholders are appended, which bind
        // relies on.
        query.trigger().ifPresent(trigger -> {
            where.append(" AND trigger_source = ?");
            parameters.add(trigger.name());
        });

        query.status().ifPresent(status -> {
            where.append(" AND status = ?");
            parameters.add(status.name());
        });

        // The text is already lowercase and is compared against LOWER columns for a
        // case-insensitive substring match. A null reporter_name becomes an empty string, so it
        // only matches when the pattern matches an empty value.
        query.normalizedText().ifPresent(text -> {
            where.append(" AND (LOWER(target_name) LIKE ? ESCAPE '\\' OR LOWER(reason) LIKE ? ESCAPE '\\' " +
                    "OR LOWER(COALESCE(reporter_name, '')) LIKE ? ESCAPE '\\')");
            // Backslash is escaped first so the escapes added for % and _ are not doubled. For
            // example, 50%_off becomes %50\%\_off%, so % and _ match literally.
            String pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            // The same pattern is bound three times, once for each LIKE placeholder.
            parameters.add(pattern);
            parameters.add(pattern);
            parameters.add(pattern);
        });

        return new QueryParts(where.toString(), List.copyOf(parameters));

    }

    private int bind(PreparedStatement statement, List<Object> parameters) throws SQLException {

        int index = 1;

        // setObject leaves the SQL type to the driver; every parameter queryParts produces is a
        // String.
        for (Object parameter : parameters) statement.setObject(index++, parameter);

        // The result is one past the last bound index, or 1 when the list is empty.
        return index;

    }

    private void ensureColumn(String name, String definition) throws SQLException {

        boolean exists = false;

        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("PRAGMA table_info(replays)")) {

            while (result.next()) {

                // The match ignores case because SQLite column names are case-insensitive.
                if (name.equalsIgnoreCase(result.getString("name"))) {
                    exists = true;
                    break;
                }

            }

        }

        if (exists) return;

        try (Statement statement = connection.createStatement()) {

            // Column names cannot be bound as parameters, so the name and definition are
            // concatenated into the DDL.
            statement.execute("ALTER TABLE replays ADD COLUMN " + name + " " + definition);

        }

    }

    @Override
    public synchronized void close() throws SQLException {
        connection.close();
    }

    /**
     * Reads the current row by column name. The status column is not read. An unparsable UUID or a
     * row failing ReplayMetadata's checks throws instead of returning a record.
     */
    private ReplayMetadata readMetadata(ResultSet result) throws SQLException {

        String reporterUuid = result.getString("reporter_uuid");

        return new ReplayMetadata(
                result.getLong("id"),
                UUID.fromString(result.getString("target_uuid")),
                result.getString("target_name"),
                reporterUuid == null ? null : UUID.fromString(reporterUuid),
                result.getString("reporter_name"),
                result.getString("reason"),
                Instant.ofEpochMilli(result.getLong("created_at")),
                result.getInt("duration_ticks"),
                result.getString("file_name"),
                ReplayTrigger.valueOf(result.getString("trigger_source")),
                result.getString("minecraft_version"),
                result.getString("platform")
        );

    }

    /**
     * A WHERE fragment that starts with a space, plus its bound values in placeholder order.
     */
    private record QueryParts(String where, List<Object> parameters) {}

    /**
     * Schema for a new database. An INTEGER PRIMARY KEY id aliases SQLite's rowid, and file_name
     * is unique across rows.
     */
    private static final String CREATE_TABLE = """
            CREATE TABLE IF NOT EXISTS replays (
                id INTEGER PRIMARY KEY,
                target_uuid TEXT NOT NULL,
                target_name TEXT NOT NULL,
                reporter_uuid TEXT,
                reporter_name TEXT,
                reason TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                duration_ticks INTEGER NOT NULL,
                file_name TEXT NOT NULL UNIQUE,
                trigger_source TEXT NOT NULL,
                minecraft_version TEXT NOT NULL,
                platform TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'AVAILABLE'
            )
            """;

}
