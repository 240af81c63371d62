package com.elralio.replay;

/** State of a viewer captured before playback and restored afterwards. */
public interface ViewerState {
}
