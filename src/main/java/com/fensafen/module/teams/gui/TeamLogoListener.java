package com.fensafen.module.teams.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Routes clicks in an open {@link TeamLogoGUI} to it. Items in the selector can never be taken or
 * moved: every click and drag there is cancelled.
 */
public final class TeamLogoListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof TeamLogoGUI gui)) {
            return;
        }
        event.setCancelled(true);
        if (event.getWhoClicked() instanceof Player player) {
            // The raw slot is passed on; clicks in the player's own inventory below fall outside
            // the selector's slots and do nothing.
            gui.handleClick(player, event.getRawSlot());
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof TeamLogoGUI) {
            event.setCancelled(true);
        }
    }
}
