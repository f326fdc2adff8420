/*
 * Cancels teleport warmups in TeleportEngine on server events. Moving past the configured distance
 * or taking damage cancels with a message, and quitting cancels silently. The first two handlers
 * run at MONITOR with ignoreCancelled, so only events that other handlers left uncancelled count.
 */
package com.fensafen.module.teleport;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Cancels an in-flight teleport warmup when the mover moves, takes damage or logs out. */
public final class TeleportListener implements Listener {

    private final TeleportEngine engine;

    public TeleportListener(TeleportEngine engine) {
        this.engine = engine;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // The cheap map lookup comes first, so most moves return at once.
        if (!engine.isChanneling(player.getUniqueId()) || event.getTo() == null) {
            return;
        }

        // Only positional travel counts; turning the head does not cancel.
        Location start = engine.channelStart(player.getUniqueId());
        // A move into another world is ignored here; Location.distanceSquared throws when the
        // worlds differ.
        if (start == null || event.getTo().getWorld() != start.getWorld()) {
            return;
        }
        // With the default 0.5, the limit is 0.25: stepping 0.6 blocks (0.36) cancels, while 0.4
        // blocks (0.16) does not.
        if (event.getTo().distanceSquared(start) > engine.cancelMoveDistanceSquared()) {
            engine.cancelChannel(player.getUniqueId(), "teleport.cancelled-move");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (engine.isChanneling(player.getUniqueId())) {
            engine.cancelChannel(player.getUniqueId(), "teleport.cancelled-damage");
        }
    }

    /**
     * Every quit is passed on; cancelChannel does nothing when there is no warmup.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        engine.cancelChannel(event.getPlayer().getUniqueId(), null);
    }
}
