// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the main thread as the server ticks; asynchronous ones go to a pool when due. Tasks
 * may be handed in from any thread. A delay under one tick runs on the next tick.
 */
public final class BukkitScheduler {
    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "scheduler-async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public void runTask(Plugin plugin, Runnable task) {
        schedule(plugin, task, 0L, 0L, false);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(plugin, task, delay, 0L, false);
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, Math.max(1L, period), false);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, Math.max(1L, period), true);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    private synchronized void schedule(Plugin plugin, Runnable action, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        tasks.add(new Task(plugin, action, currentTick + Math.max(1L, delay), period, async));
    }

    /** One server tick: every task that is due runs, in the order it was handed in. */
    public void mainThreadHeartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.due > currentTick) continue;
                due.add(task);
                if (task.period > 0) task.due = currentTick + task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            if (task.async) pool.execute(() -> run(task));
            else run(task);
        }
    }

    private void run(Task task) {
        try {
            task.action.run();
        } catch (RuntimeException failure) {
            logger.log(Level.WARNING, "Task of " + task.plugin.getName() + " generated an exception", failure);
        }
    }

    private static final class Task {
        private final Plugin plugin;
        private final Runnable action;
        private final long period;
        private final boolean async;
        private long due;

        private Task(Plugin plugin, Runnable action, long due, long period, boolean async) {
            this.plugin = plugin;
            this.action = action;
            this.due = due;
            this.period = period;
            this.async = async;
        }
    }
}
