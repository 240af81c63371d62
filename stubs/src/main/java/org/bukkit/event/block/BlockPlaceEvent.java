// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired with the block already placed; the state it replaced comes with it. */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final BlockState replaced;
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replaced, Player player) {
        this.placed = placed;
        this.replaced = replaced;
        this.player = player;
    }

    public Block getBlock() {
        return placed;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public BlockState getBlockReplacedState() {
        return replaced;
    }

    public Player getPlayer() {
        return player;
    }
}
