/*
 * Turns a raw click on the browser into an action, using the slot model and the player's
 * permissions. Invalid slots, unsupported click kinds and disabled slots all yield NONE. On replay
 * slots, each plain click kind maps to one action that needs its own permission. Enabled control
 * slots map to their fixed action.
 */
package com.elralio.gui;

import com.elralio.storage.ReplayMetadata;

import java.util.Optional;

public final class ReplayClick {
    private ReplayClick() {
    }

    public enum Kind {
        LEFT,
        RIGHT,
        SHIFT_RIGHT,
        TRANSFER,
        NUMBER_KEY,
        DOUBLE_CLICK,
        DRAG,
        UNKNOWN
    }

    public record Result(ReplayBrowserAction action, Optional<ReplayMetadata> replay) {
        public static Result none() {
            return new Result(ReplayBrowserAction.NONE, Optional.empty());
        }
    }

    public static Result resolve(int slot, Kind click, ReplayBrowserModel model, PermissionView permissions) {
        // Only LEFT, RIGHT and SHIFT_RIGHT get past here, and the range check turns slots such as
        // -1 or 54 into NONE.
        if (slot < 0 || slot >= model.slots().size() || click == Kind.TRANSFER || click == Kind.NUMBER_KEY
            || click == Kind.DOUBLE_CLICK || click == Kind.DRAG || click == Kind.UNKNOWN) {
            return Result.none();
        }
        ReplayBrowserSlot descriptor = model.slots().get(slot);
        if (!descriptor.enabled()) {
            return Result.none();
        }
        if (descriptor.kind() == ReplayBrowserSlot.Kind.REPLAY) {
            // ReplayBrowserSlot.replay always supplies the replay, so slots built that way never
            // throw here.
            ReplayMetadata replay = descriptor.replay().orElseThrow();
            // A click the player lacks permission for falls through to NONE instead of trying
            // another action; for example, a right click without the info permission does nothing.
            if (click == Kind.LEFT && permissions.has("elralio.replay.watch")) {
                return new Result(ReplayBrowserAction.WATCH, Optional.of(replay));
            }
            if (click == Kind.RIGHT && permissions.has("elralio.replay.info")) {
                return new Result(ReplayBrowserAction.DETAILS, Optional.of(replay));
            }
            if (click == Kind.SHIFT_RIGHT && permissions.has("elralio.replay.delete")) {
                return new Result(ReplayBrowserAction.CONFIRM_DELETE, Optional.of(replay));
            }
            return Result.none();
        }
        return switch (descriptor.kind()) {
            case PREVIOUS -> new Result(ReplayBrowserAction.PREVIOUS_PAGE, Optional.empty());
            case NEXT -> new Result(ReplayBrowserAction.NEXT_PAGE, Optional.empty());
            case TRIGGER_FILTER -> new Result(ReplayBrowserAction.CYCLE_TRIGGER, Optional.empty());
            case STATUS_FILTER -> new Result(ReplayBrowserAction.CYCLE_STATUS, Optional.empty());
            case CLEAR_FILTERS -> new Result(ReplayBrowserAction.CLEAR_FILTERS, Optional.empty());
            case REFRESH -> new Result(ReplayBrowserAction.REFRESH, Optional.empty());
            case HELP -> new Result(ReplayBrowserAction.HELP, Optional.empty());
            case CLOSE -> new Result(ReplayBrowserAction.CLOSE, Optional.empty());
            // PAGE and EMPTY map to NONE.
            default -> Result.none();
        };
    }
}
