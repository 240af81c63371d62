// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** Calls the @EventHandler methods of registered listeners, in the order they were registered. */
public final class PluginManager {
    private final Logger logger;
    private final BukkitScheduler scheduler;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Logger logger, BukkitScheduler scheduler) {
        this.logger = logger;
        this.scheduler = scheduler;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and a disabled plug-in is not refused; Bukkit also
        // finds non-public handlers and throws IllegalPluginAccessException for a plug-in that is
        // not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // A method that has @EventHandler but the wrong parameters is skipped silently here,
            // while Bukkit logs an error for it.
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new Handler(plugin, listener, method, annotation.ignoreCancelled()));
        }
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), failure.getCause());
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Calls onDisable, then drops the plug-in's listeners and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        logger.info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        scheduler.cancelTasks(plugin);
    }

    private record Handler(Plugin plugin, Listener listener, Method method, boolean ignoreCancelled) {
    }
}
