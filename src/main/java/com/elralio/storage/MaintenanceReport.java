package com.elralio.storage;

/**
 * Counts from one maintenance run: files scanned, rows inserted or deleted, rows whose file is
 * missing, corrupt files, and entries that failed for another reason.
 */
public record MaintenanceReport(int scanned, int inserted, int deleted, int missing, int corrupt, int failed) {
}
