// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_ATTACK_STRONG, ENTITY_PLAYER_HURT, ENTITY_ARROW_SHOOT
}
