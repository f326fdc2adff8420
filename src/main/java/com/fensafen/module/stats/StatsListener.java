package com.fensafen.module.stats;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Feeds the {@link StatsCache}: join and quit open and close a player's entry, and deaths,
 * sleeping and breeding bump his counters. Kills are not counted here; StatsModule takes them
 * from the KillAttributionBus.
 */
public final class StatsListener implements Listener
{

    private final StatsCache statsCache;

    public StatsListener(StatsCache statsCache)
    {
        this.statsCache = statsCache;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event)
    {
        statsCache.handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event)
    {
        statsCache.handleQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event)
    {
        statsCache.addDeath(event.getEntity().getUniqueId());
    }

    /** A bed the player could not enter fires this event already cancelled, so it is not counted. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSleep(PlayerBedEnterEvent event)
    {
        statsCache.addSleep(event.getPlayer().getUniqueId());
    }

    /** Only breeding a player caused is counted, to that player. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event)
    {
        if (event.getBreeder() instanceof Player player)
        {
            statsCache.addBred(player.getUniqueId());
        }
    }
}
