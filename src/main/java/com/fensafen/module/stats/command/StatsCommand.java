/*
 * Handles /stats by choosing the sender or a named online player. It shows live cached totals when
 * the cache holds that player; otherwise it asks the cache for the stored row by name and replies
 * from the callback with the stats or a not-found message.
 */
package com.fensafen.module.stats.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.stats.StatMetric;
import com.fensafen.module.stats.StatsCache;

import java.util.Collections;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /stats [player]} shows a player's five stats: an online player's live totals from the
 * cache, an offline player's stored row, looked up off the main thread. Without a name it shows
 * the sender's own, so the console must name a player.
 */
public final class StatsCommand extends BaseCommand {
    private final FensaFenPlugin plugin;
    private final StatsCache statsCache;

    public StatsCommand(FensaFenPlugin plugin, StatsCache statsCache) {
        super(plugin, "stats", "View player statistics", "/stats [player]", Collections.emptyList());
        this.plugin = plugin;
        this.statsCache = statsCache;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        Player target;
        if (args.length == 0) {
            // With no argument the sender is the target, so only a player can use the bare form.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.messages().get("player-only"));
                return true;
            }
            target = player;
        } else {
            target = Bukkit.getPlayerExact(args[0]);
        }
        // An offline or unknown name gives a null target and goes straight to the stored lookup,
        // as does an online player the cache has no entry for.
        StatsCache.StatSnapshot live = target == null ? null : statsCache.liveSnapshot(target.getUniqueId());
        if (live != null) {
            show(sender, live);
            return true;
        }
        // With no argument, target is non-null here because non-players already returned; with an
        // argument the name is used exactly as typed.
        String name = args.length == 0 ? target.getName() : args[0];
        // The command returns at once and the reply is sent whenever the callback runs; a null
        // snapshot means no stored row for that name.
        statsCache.snapshotByUsername(name, stored -> {
            if (stored == null) {
                sender.sendMessage(plugin.messages().get("stats.not-found", Map.of("player", name)));
            } else {
                show(sender, stored);
            }
        });
        return true;
    }

    /**
     * The header comes first, then the five stats in a fixed order; playtime goes through
     * formatDuration and the counts print as plain numbers.
     */
    private void show(CommandSender sender, StatsCache.StatSnapshot stats) {
        sender.sendMessage(plugin.messages().line("stats.header", Map.of("player", stats.username())));
        line(sender, StatMetric.KILLS, String.valueOf(stats.kills()));
        line(sender, StatMetric.DEATHS, String.valueOf(stats.deaths()));
        line(sender, StatMetric.PLAYTIME, StatMetric.formatDuration(stats.playtimeMillis()));
        line(sender, StatMetric.SLEPT, String.valueOf(stats.timesSlept()));
        line(sender, StatMetric.BRED, String.valueOf(stats.animalsBred()));
    }

    private void line(CommandSender sender, StatMetric metric, String value) {
        sender.sendMessage(plugin.messages().line("stats.line", Map.of("stat", metric.display(), "value", value)));
    }
}
