/*
 * Reconciles the replay index with the .cvr files in one directory and removes replays older than
 * a cutoff. rebuild first marks every indexed row whose file name is invalid or absent as MISSING.
 * It then decodes each file on disk, inserting unknown ids and setting known ids back to
 * AVAILABLE, so a row flagged in the first pass but found by id in the second ends AVAILABLE.
 * Per-file errors are counted in the returned report and do not stop the run.
 */
package com.elralio.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Instant;

public final class ReplayMaintenance {

    private final Path replayDirectory;
    private final ReplayIndex index;

    public ReplayMaintenance(Path replayDirectory, ReplayIndex index) {
        this.replayDirectory = replayDirectory;
        this.index = index;
    }

    public MaintenanceReport rebuild() throws IOException, SQLException {

        int scanned = 0;
        int inserted = 0;
        int missing = 0;
        int corrupt = 0;
        int failed = 0;

        // Integer.MAX_VALUE as the limit loads the whole index into one list.
        for (ReplayMetadata known : index.list(Integer.MAX_VALUE)) {

            String name = known.fileName();

            // Because of short-circuit evaluation, a name that fails the pattern is marked MISSING
            // without touching the filesystem.
            if (!safeName(name) || !Files.exists(replayDirectory.resolve(name))) {
                index.setStatus(known.id(), ReplayStatus.MISSING);
                missing++;
            }

        }

        try (var files = Files.list(replayDirectory)) {

            // Only names ending in .cvr are considered, and they are processed in sorted path
            // order.
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".cvr"))
                    .sorted()
                    .toList()) {

                scanned++;

                try {

                    var data = ReplayCodec.read(file);

                    if (index.find(data.metadata().id()).isEmpty()) {

                        var metadata = data.metadata();

                        index.insert(new ReplayMetadata(
                                metadata.id(),
                                metadata.targetId(),
                                metadata.targetName(),
                                metadata.reporterId(),
                                metadata.reporterName(),
                                metadata.reason(),
                                metadata.createdAt(),
                                metadata.durationTicks(),
                                file.getFileName().toString(),
                                metadata.trigger(),
                                metadata.minecraftVersion(),
                                metadata.platform()
                        ));

                        inserted++;

                    } else {

                        index.setStatus(data.metadata().id(), ReplayStatus.AVAILABLE);

                    }

                } catch (ReplayFormatException ignored) {

                    // A ReplayFormatException from decoding counts the file as corrupt and moves
                    // on to the next file.
                    corrupt++;

                } catch (IOException | SQLException ignored) {

                    // I/O or database errors for one file are counted as failed and do not end the
                    // loop.
                    failed++;

                }

            }

        }

        // rebuild never deletes anything, so the deleted count is always zero.
        return new MaintenanceReport(scanned, inserted, 0, missing, corrupt, failed);

    }

    public MaintenanceReport deleteExpired(Instant cutoff) throws SQLException {

        int scanned = 0;
        int deleted = 0;
        int failed = 0;

        for (ReplayMetadata metadata : index.list(Integer.MAX_VALUE)) {

            scanned++;

            // Only rows strictly older than the cutoff are removed; a row created exactly at the
            // cutoff is kept.
            if (!metadata.createdAt().isBefore(cutoff)) continue;

            try {

                String name = metadata.fileName();
                if (!safeName(name)) throw new IOException("Unsafe replay filename in index");

                // The file is removed before the row, and deleteIfExists still lets a row whose
                // file is already gone be deleted.
                Files.deleteIfExists(replayDirectory.resolve(name));

                if (index.delete(metadata.id())) deleted++;

            } catch (IOException | SQLException ignored) {

                failed++;

            }

        }

        return new MaintenanceReport(scanned, 0, deleted, 0, 0, failed);

    }

    private boolean safeName(String fileName) {
        // Accepts one to nineteen digits followed by .cvr, for example 42.cvr. Separators and ..
        // cannot match, so the resolved path stays directly inside replayDirectory.
        return fileName.matches("[0-9]{1,19}\\.cvr");
    }

}
