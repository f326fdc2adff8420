package com.fensafen.module.strength;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Re-applies a joining player's stored damage bonus and lets a right-click consume a Strength
 * Core.
 */
public final class StrengthListener implements Listener {
    private final StrengthService strengthService;

    public StrengthListener(StrengthService strengthService) {
        this.strengthService = strengthService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        strengthService.handleJoin(event.getPlayer());
    }

    /**
     * A right-click with a core is cancelled, so the item is not used otherwise, and consumes it
     * from the hand that clicked.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!event.getAction().isRightClick() || event.getHand() == null
                || !strengthService.isCoreItem(event.getItem())) {
            return;
        }
        event.setCancelled(true);
        strengthService.consumeCore(event.getPlayer(), event.getHand());
    }
}
