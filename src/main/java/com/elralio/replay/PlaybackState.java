/*
 * Timeline modes; FINISHED marks a cursor at the last recorded tick.
 */
package com.elralio.replay;

public enum PlaybackState {
    PAUSED,
    PLAYING,
    FINISHED
}
