package com.elralio.storage;

import java.io.IOException;

/**
 * A file that is not a replay in ReplayCodec's format: another header, an unknown version, cut
 * short, or holding values that the records reject.
 */
public final class ReplayFormatException extends IOException {

    public ReplayFormatException(String message) {
        super(message);
    }

    public ReplayFormatException(String message, Throwable cause) {
        super(message, cause);
    }

}
