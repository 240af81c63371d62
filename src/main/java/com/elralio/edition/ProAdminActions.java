/*
 * Admin hooks giving a status text and an asynchronous deactivation that yields a boolean.
 */
package com.elralio.edition;

import java.util.concurrent.CompletableFuture;

public interface ProAdminActions {
    String status();
    CompletableFuture<Boolean> deactivate();
}
