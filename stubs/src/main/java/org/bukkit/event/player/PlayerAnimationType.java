// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
