package com.fensafen.module.waypoint;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands joins and quits to the {@link WaypointManager}, which loads a joining player's waypoints
 * and drops a leaving player's beams.
 */
public final class WaypointListener implements Listener {

    private final WaypointManager manager;

    public WaypointListener(WaypointManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        manager.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        manager.handleQuit(event.getPlayer());
    }
}
