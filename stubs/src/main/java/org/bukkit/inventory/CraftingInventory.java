// Stand-in for the Paper server API (not the real server): a crafting grid and its result slot.
package org.bukkit.inventory;

public class CraftingInventory extends Inventory {
    /** Slot 0 is the result, 1 to 9 the grid. */
    public CraftingInventory(InventoryHolder holder) {
        super(holder, 10, null);
    }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack result) { setItem(0, result); }
}
