// Stand-in for the Paper server API (not the real server): a snapshot of a block's type.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    protected BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
}
