// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    String getName();
}
