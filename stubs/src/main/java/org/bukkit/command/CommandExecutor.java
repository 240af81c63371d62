// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
