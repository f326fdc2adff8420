/*
 * Listens for player quits and asks the cache registry to evict that player's entries from every
 * registered cache.
 */
package com.fensafen.cache;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Generic quit-driven cleanup: purges a leaving player's data from all registered caches.
 */
public final class CacheLifecycleListener implements Listener {
    private final CacheRegistry registry;

    public CacheLifecycleListener(CacheRegistry registry) {
        this.registry = registry;
    }

    /**
     * MONITOR priority runs after handlers at lower priorities, so they can still read cached
     * player data while the quit is handled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        registry.purgePlayer(event.getPlayer().getUniqueId());
    }
}
