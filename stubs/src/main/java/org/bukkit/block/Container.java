// Stand-in for the Paper server API (not the real server): the state of a block that holds an
// inventory, kept by its world.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    public Container(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        Block block = getBlock();
        return block.getWorld().containerInventory(block.getX(), block.getY(), block.getZ());
    }
}
