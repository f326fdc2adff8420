// Stand-in for the Paper server API (not the real server): a piston pushing blocks one step.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block, direction);
        this.blocks = blocks;
    }

    /** The pushed blocks, nearest the piston first. */
    public List<Block> getBlocks() { return blocks; }
}
