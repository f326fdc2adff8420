/*
 * Builds and wires the player stats system when the module is enabled and tears it down when it is
 * disabled. onEnable creates the cache first, then the leaderboard, then the kill observer,
 * listener and commands that feed or read them, then three asynchronous timers for auto-save,
 * leaderboard refresh and the optional webhook broadcast. onDisable unsubscribes the observer,
 * removes the shutdown flush entry and writes the cache out directly before dropping both
 * references.
 */
package com.fensafen.module.stats;

import com.fensafen.FensaFenPlugin;
import com.fensafen.combat.KillAttributionBus;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.stats.command.LeaderboardCommand;
import com.fensafen.module.stats.command.StatsCommand;

import org.bukkit.Bukkit;

/**
 * Owns the per-player stats system: a cached store of player stats,
 * event-driven tracking (kills via the {@link KillAttributionBus},
 * everything else via {@link StatsListener}), per-metric leaderboards,
 * and an optional periodic Discord webhook broadcast.
 */
public final class StatsModule extends AbstractModule
{

    private final FensaFenPlugin plugin;
    private StatsCache statsCache;
    private StatsLeaderboard leaderboard;
    /**
     * Kept so onDisable can unsubscribe the same instance it subscribed.
     */
    private KillAttributionBus.KillObserver killObserver;

    private static final String FLUSH_KEY = "stats";

    public StatsModule(FensaFenPlugin plugin)
    {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId()
    {
        return "stats";
    }

    @Override
    protected void onEnable()
    {
        statsCache = new StatsCache(plugin);
        // Creates the table and starts tracking players already online, so it must run before
        // anything can record stats.
        statsCache.initialize();
        leaderboard = new StatsLeaderboard(plugin);

        plugin.shutdownFlushService().register(FLUSH_KEY, statsCache::shutdownFlush);

        // Only the killer is credited here; addKill does nothing for a UUID that is not in the
        // cache.
        killObserver = (killer, victim) -> statsCache.addKill(killer.getUniqueId());
        plugin.killAttributionBus().subscribe(killObserver);

        registerListener(new StatsListener(statsCache));
        registerCommand(new StatsCommand(plugin, statsCache));
        registerCommand(new LeaderboardCommand(plugin, leaderboard));

        // Clamped to at least one minute and converted at 20 ticks per second, so the default of 5
        // gives 6000 ticks.
        long autoSaveMinutes = Math.max(1, plugin.getConfig().getLong("stats.auto-save-minutes", 5));
        long autoSaveTicks = autoSaveMinutes * 60 * 20;
        registerTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                statsCache::autoSaveFlush, autoSaveTicks, autoSaveTicks));

        // The default of 2 gives 2400 ticks; the first refresh runs after 200 ticks, about ten
        // seconds.
        long refreshMinutes = Math.max(1, plugin.getConfig().getLong("stats.leaderboard-refresh-minutes", 2));
        long refreshTicks = refreshMinutes * 60 * 20;
        // Runs off the main thread, same as the auto-save flush above.
        registerTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                leaderboard::refreshAll, 20 * 10, refreshTicks));

        // There is no clamp here, so zero or a negative value turns the broadcast off; 24 hours
        // gives 1,728,000 ticks.
        long discordBroadcastHours = plugin.getConfig().getLong("stats.discord-broadcast-hours", 24);
        if (discordBroadcastHours > 0)
        {
            long broadcastTicks = discordBroadcastHours * 60 * 60 * 20;
            registerTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                    this::broadcastAllToDiscord, broadcastTicks, broadcastTicks));
        }
    }

    /**
     * Publishes every metric's leaderboard to the configured webhook in
     * sequence, 1.5 seconds apart rather than all at once.
     */
    private void broadcastAllToDiscord()
    {
        String webhook = plugin.getConfig().getString("stats.leaderboard-webhook", "");
        if (webhook == null || webhook.isBlank())
        {
            return;
        }
        StatMetric[] metrics = StatMetric.values();
        for (int i = 0; i < metrics.length; i++)
        {
            leaderboard.publishToDiscord(metrics[i], webhook);
            // The pause falls only between metrics, so five metrics wait 6 seconds in all; it
            // blocks the async timer thread, not the main thread.
            if (i < metrics.length - 1)
            {
                try
                {
                    Thread.sleep(1500);
                }
                catch (InterruptedException ex)
                {
                    // Restores the interrupt flag and skips the remaining posts.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    protected void onDisable()
    {
        if (killObserver != null)
        {
            plugin.killAttributionBus().unsubscribe(killObserver);
            killObserver = null;
        }
        plugin.shutdownFlushService().unregister(FLUSH_KEY);
        if (statsCache != null)
        {
            // Writes out every loaded online player synchronously, then clears the cache.
            statsCache.shutdownFlush();
        }
        statsCache = null;
        leaderboard = null;
    }

    public StatsCache statsCache()
    {
        return statsCache;
    }

    public StatsLeaderboard leaderboard()
    {
        return leaderboard;
    }
}
