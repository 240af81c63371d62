/*
 * Actions a browser click can resolve to; NONE means the click is ignored.
 */
package com.elralio.gui;

public enum ReplayBrowserAction {
    WATCH,
    DETAILS,
    CONFIRM_DELETE,
    PREVIOUS_PAGE,
    NEXT_PAGE,
    CYCLE_TRIGGER,
    CYCLE_STATUS,
    CLEAR_FILTERS,
    REFRESH,
    HELP,
    CLOSE,
    NONE
}
