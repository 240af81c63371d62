/*
 * Produces text lines describing a replay at a given tick cursor.
 */
package com.elralio.edition;

import com.elralio.storage.ReplayData;

import java.util.List;

@FunctionalInterface
public interface ReplayInspector {
    List<String> inspect(ReplayData replay, long cursorTick);
}
