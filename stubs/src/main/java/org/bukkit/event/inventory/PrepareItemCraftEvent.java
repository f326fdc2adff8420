// Stand-in for the Paper server API (not the real server): the grid shows the recipe's result, which
// a listener may change before the player takes it.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends InventoryEvent {
    private final boolean repair;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        super(view);
        this.repair = isRepair;
    }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) view.getTopInventory(); }

}
