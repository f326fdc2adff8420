package com.fensafen.module.lifesteal;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Checks a joining player's max health and lets a right-click consume a Heart. Kills are not
 * handled here: the module takes them from the kill attribution bus.
 */
public final class LifestealListener implements Listener {
    private final LifestealService lifestealService;

    public LifestealListener(LifestealService lifestealService) {
        this.lifestealService = lifestealService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        lifestealService.validateOnJoin(event.getPlayer());
    }

    /**
     * A right-click with a Heart is cancelled, so the item is not used otherwise, and consumes it
     * from the hand that clicked.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!event.getAction().isRightClick() || event.getHand() == null
                || !lifestealService.isHeartItem(event.getItem())) {
            return;
        }
        event.setCancelled(true);
        lifestealService.consumeHeart(event.getPlayer(), event.getHand());
    }
}
