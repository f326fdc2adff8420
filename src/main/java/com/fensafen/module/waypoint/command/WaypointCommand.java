/*
 * Handles the waypoint command for players by lowercasing the first argument as a subcommand and
 * handing list, set, remove or delete, and team to the WaypointManager. Any other input gets the
 * usage message, and every reply text comes from the plugin's message lookup.
 */
package com.fensafen.module.waypoint.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.waypoint.WaypointManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class WaypointCommand extends BaseCommand {
    private final FensaFenPlugin plugin;
    private final WaypointManager manager;

    public WaypointCommand(FensaFenPlugin plugin, WaypointManager manager) {
        super(plugin, "waypoint", "Manage location beacons", "/waypoint set|remove|list|team <name>", List.of("wp"));
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Non-player senders such as the console are refused, since each manager call needs a
        // Player.
        if (!(sender instanceof Player player)) { sender.sendMessage(plugin.messages().get("waypoint.player-only")); return true; }
        if (args.length == 0) { player.sendMessage(plugin.messages().get("waypoint.usage")); return true; }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // List is matched before the argument count check because it takes no name, so "wp list"
        // alone works.
        if (sub.equals("list")) { manager.listWaypoints(player); return true; }
        if (args.length < 2) { player.sendMessage(plugin.messages().get("waypoint.usage")); return true; }
        // The name keeps its original case, unlike the subcommand.
        String name = args[1];
        switch (sub) {
            case "set" -> manager.setWaypoint(player, name);
            case "remove", "delete" -> manager.removeWaypoint(player, name);
            case "team" -> manager.teamWaypoint(player, name);
            default -> player.sendMessage(plugin.messages().get("waypoint.usage"));
        }
        // True is returned on every path, usage errors included.
        return true;
    }
}
