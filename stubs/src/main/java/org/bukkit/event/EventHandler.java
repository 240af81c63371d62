// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    /** When true, the handler is skipped for an event that an earlier handler cancelled. */
    boolean ignoreCancelled() default false;
}
