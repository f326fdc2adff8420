package com.fensafen.module.viewdistance;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Hands each player's movement within one world to the {@link DynamicViewManager}, with the
 * horizontal distance of that move.
 */
public final class DynamicViewListener implements Listener {

    private final DynamicViewManager manager;

    public DynamicViewListener(DynamicViewManager manager) {
        this.manager = manager;
    }

    /**
     * MONITOR with ignoreCancelled sees only moves that happened. A move into another world has
     * no distance and is skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getWorld() != to.getWorld()) {
            return;
        }
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        manager.onMovement(event.getPlayer(), Math.sqrt(dx * dx + dz * dz));
    }
}
