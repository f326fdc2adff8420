// Stand-in for the Paper server API (not the real server).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/**
 * A click; unlike Paper, no getSlot or getClick here.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public int getRawSlot() { return rawSlot; }
    public InventoryAction getAction() { return action; }
}
