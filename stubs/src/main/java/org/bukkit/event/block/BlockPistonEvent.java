// Stand-in for the Paper server API (not the real server): a piston moving blocks.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class BlockPistonEvent extends Event implements Cancellable {
    private final Block block;
    private final BlockFace direction;
    private boolean cancelled;

    protected BlockPistonEvent(Block block, BlockFace direction) {
        this.block = block;
        this.direction = direction;
    }

    /** The way the piston faces. */
    public BlockFace getDirection() { return direction; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
