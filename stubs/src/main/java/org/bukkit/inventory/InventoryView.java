// Stand-in for the Paper server API (not the real server): what a player has open.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A top inventory above the player's own, addressed by raw slots: the top's slots first, then his
 * 27 storage slots, then his hotbar.
 */
public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }

    public Inventory getInventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** The slot in the inventory that holds the raw slot. */
    public int convertSlot(int rawSlot) {
        int bottom = rawSlot - top.getSize();
        return bottom < 0 ? rawSlot : bottom < 27 ? bottom + 9 : bottom - 27;
    }
}
