// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    public PlayerInteractEntityEvent(Player player) {
        super(player);
    }
}
