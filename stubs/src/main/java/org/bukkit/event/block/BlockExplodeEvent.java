// Stand-in for the Paper server API (not the real server).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A block explosion; unlike Paper's, its yield can't be read back here.
 */
public class BlockExplodeEvent extends Event implements Cancellable {
    private final Block block;
    private final List<Block> blocks;
    private float yield;
    private boolean cancelled;

    public BlockExplodeEvent(Block block, List<Block> blocks, float yield) {
        this.block = block;
        this.blocks = blocks;
        this.yield = yield;
    }

    public List<Block> blockList() { return blocks; }
    public void setYield(float yield) { this.yield = yield; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
