/*
 * Handles the leaderboard command by turning the first argument into a StatMetric and then taking
 * one of two paths. The first path publishes that metric's board through StatsLeaderboard to a
 * webhook URL read from config. The second renders the current top entries as one chat message for
 * the sender. Tab completion offers arguments in the same order: metric keys first, then the
 * publish keyword, which is shown to admins only. Every path through execute returns true.
 */
package com.fensafen.module.stats.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.stats.StatMetric;
import com.fensafen.module.stats.StatsLeaderboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.CommandSender;

/**
 * {@code /leaderboard <metric>} shows the leaderboard; requires no permission,
 * while {@code /leaderboard <metric> discord} publishes it to Discord (admin only).
 */
public final class LeaderboardCommand extends BaseCommand {
    private final FensaFenPlugin plugin;
    private final StatsLeaderboard leaderboard;

    public LeaderboardCommand(FensaFenPlugin plugin, StatsLeaderboard leaderboard) {
        // The last argument gives "lb" and "top" as aliases, so all three labels reach the same
        // execute method.
        super(plugin, "leaderboard", "View statistic leaderboards", "/leaderboard <metric> [discord]", List.of("lb", "top"));
        this.plugin = plugin;
        this.leaderboard = leaderboard;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // With no metric there is nothing to look up, so the reply lists the valid keys instead.
        if (args.length == 0) {
            sender.sendMessage(plugin.messages().parse("<yellow>Usage: <white>/leaderboard <metric></white></yellow> <gray>- metrics: " + StatMetric.keyList() + "</gray>"));
            return true;
        }
        Optional<StatMetric> metricOpt = StatMetric.fromKey(args[0]);
        if (metricOpt.isEmpty()) {
            sender.sendMessage(plugin.messages().parse("<red>Unknown metric.</red> <gray>Choose one of: " + StatMetric.keyList() + "</gray>"));
            return true;
        }
        StatMetric metric = metricOpt.get();
        // The keyword is matched without regard to case, and only in second position. Any other
        // second argument, as in "/lb kills foo", falls through to the chat view, and arguments
        // after the second are ignored.
        if (args.length >= 2 && args[1].equalsIgnoreCase("discord")) {
            // Only publishing is gated; viewing the board needs no permission.
            if (!sender.hasPermission("fensafen.admin.stats")) {
                sender.sendMessage(plugin.messages().parse("<red>You do not have permission to publish leaderboards.</red>"));
                return true;
            }
            // A missing key yields an empty string. A false result from publishing is always
            // reported as an unconfigured webhook.
            String webhook = plugin.getConfig().getString("stats.leaderboard-webhook", "");
            boolean published = leaderboard.publishToDiscord(metric, webhook);
            sender.sendMessage(published
                    ? plugin.messages().parse("<green>Published the <white>" + metric.display() + "</white> leaderboard to Discord.</green>")
                    : plugin.messages().parse("<red>No <white>stats.leaderboard-webhook</white> is configured.</red>"));
            return true;
        }

        List<StatsLeaderboard.Entry> top = leaderboard.getTop(metric);
        // An empty list is read as "not built yet" rather than "no players".
        if (top.isEmpty()) {
            sender.sendMessage(plugin.messages().parse("<gray>The leaderboard is still compiling - try again shortly.</gray>"));
            return true;
        }
        // The header uses the real entry count, so a board holding 3 entries reads "Top 3 - ...".
        StringBuilder out = new StringBuilder("<gradient:gold:yellow><bold>Top " + top.size() + " - " + metric.display() + "</bold></gradient>");
        for (int i = 0; i < top.size(); i++) {
            StatsLeaderboard.Entry e = top.get(i);
            // Ranks are 1-based, so the entry at index 0 prints as "1.". Each entry goes on its
            // own line inside the single parsed message.
            out.append("\n<gray>").append(i + 1).append(".</gray> <white>")
                    .append(e.username()).append("</white> <dark_gray>-</dark_gray> <aqua>")
                    .append(metric.formatValue(e.value())).append("</aqua>");
        }
        sender.sendMessage(plugin.messages().parse(out.toString()));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 1) {
            // Only the typed text is lowercased, so "Ki" becomes "ki" and matches keys that begin
            // with "ki". An empty argument matches every key.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> keys = new ArrayList<>();
            for (StatMetric metric : StatMetric.values()) {
                if (metric.key().startsWith(prefix)) keys.add(metric.key());
            }
            return keys;
        }
        // An empty second argument also matches, so admins see "discord" as soon as they press
        // tab.
        if (args.length == 2 && sender.hasPermission("fensafen.admin.stats") && "discord".startsWith(args[1].toLowerCase(Locale.ROOT))) {
            return Collections.singletonList("discord");
        }
        return Collections.emptyList();
    }
}
