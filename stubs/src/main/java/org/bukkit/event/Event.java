// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event;

/** Every event can hold a cancelled flag here; only those that implement Cancellable are cancelled for real. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
