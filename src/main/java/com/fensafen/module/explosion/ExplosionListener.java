/*
 * Catches both entity and block explosions at HIGHEST priority, skipping events that are already
 * cancelled. It hands each event's block list to ExplosionRecoveryManager for later restoration.
 */
package com.fensafen.module.explosion;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

public final class ExplosionListener implements Listener {

    private final ExplosionRecoveryManager manager;

    public ExplosionListener(ExplosionRecoveryManager manager) {
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // A yield of 0 stops destroyed blocks from dropping items, since the manager puts them
        // back. The manager may also remove containers from this same list, which spares them from
        // the blast.
        event.setYield(0F);
        manager.captureExplosion(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.setYield(0F);
        manager.captureExplosion(event.blockList());
    }
}
