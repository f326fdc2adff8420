/*
 * Handles the admin team command: it checks the admin permission, requires a player sender, then
 * sends the first argument to one of four TeamsService operations after checking the argument
 * count and looking up online targets by exact name. Service calls run without being awaited, and
 * failures go to handleError, which maps the cause's message to a message key. Missing or unknown
 * subcommands show the admin help text, and every path returns true.
 */
package com.fensafen.module.teams.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.teams.TeamsService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Entry-point for {@code /teamadmin}. */
public final class TeamAdminCommand extends BaseCommand {
    private final FensaFenPlugin plugin;
    private final TeamsService teamsService;

    public TeamAdminCommand(FensaFenPlugin plugin, TeamsService teamsService) {
        super(plugin, "teamadmin", "Administrative teams command", "/teamadmin <forcejoin|forcekick|transfer|disband>", Collections.emptyList());
        this.plugin = plugin;
        this.teamsService = teamsService;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // The permission check comes before the player check, so a console sender without the
        // permission sees the no-permission message rather than the player-only one.
        if (!sender.hasPermission("fensafen.admin.teams")) {
            sender.sendMessage(plugin.messages().get("teams.no-permission"));
            return true;
        }
        if (!(sender instanceof Player actor)) {
            sender.sendMessage(plugin.messages().get("teams.command-player-only"));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(plugin.messages().get("teams.admin-help"));
            return true;
        }

        // Subcommands match regardless of case, so "ForceJoin" is handled as "forcejoin".
        String sub = args[0].toLowerCase();
        // The tail is a view of args without the subcommand, so "/teamadmin forcejoin Red Steve"
        // gives tail [Red, Steve].
        List<String> tail = Arrays.asList(args).subList(1, args.length);
        switch (sub) {
            case "forcejoin" -> {
                // Expects a team name and then a player name, and resolves only the second as a
                // player.
                if (tail.size() != 2) {
                    sender.sendMessage(plugin.messages().get("teams.usage-forcejoin"));
                    return true;
                }
                // Matches only an online player whose name is exactly the given one, so offline
                // targets are rejected before the service is called.
                Player target = plugin.getServer().getPlayerExact(tail.get(1));
                if (target == null) {
                    sender.sendMessage(plugin.messages().get("teams.player-offline"));
                    return true;
                }
                // The future is not awaited, so execute returns at once and this command gives
                // feedback only on failure.
                teamsService.forceJoin(actor, target, tail.get(0)).exceptionally(ex -> {
                    handleError(actor, ex);
                    return null;
                });
            }
            case "forcekick" -> {
                if (tail.size() != 1) {
                    sender.sendMessage(plugin.messages().get("teams.usage-forcekick"));
                    return true;
                }
                Player target = plugin.getServer().getPlayerExact(tail.get(0));
                if (target == null) {
                    sender.sendMessage(plugin.messages().get("teams.player-offline"));
                    return true;
                }
                teamsService.forceKick(actor, target).exceptionally(ex -> {
                    handleError(actor, ex);
                    return null;
                });
            }
            case "transfer" -> {
                if (tail.size() != 2) {
                    sender.sendMessage(plugin.messages().get("teams.usage-transfer"));
                    return true;
                }
                Player target = plugin.getServer().getPlayerExact(tail.get(1));
                if (target == null) {
                    sender.sendMessage(plugin.messages().get("teams.player-offline"));
                    return true;
                }
                // The team name comes first and the new holder second, the reverse of forcejoin's
                // tail layout.
                teamsService.transfer(actor, tail.get(0), target).exceptionally(ex -> {
                    handleError(actor, ex);
                    return null;
                });
            }
            case "disband" -> {
                if (tail.size() != 1) {
                    sender.sendMessage(plugin.messages().get("teams.usage-disband"));
                    return true;
                }
                // Only a team name is needed, with no player lookup.
                teamsService.disband(actor, tail.get(0)).exceptionally(ex -> {
                    handleError(actor, ex);
                    return null;
                });
            }
            default -> sender.sendMessage(plugin.messages().get("teams.admin-help"));
        }
        return true;
    }

    private void handleError(Player player, Throwable throwable) {
        // Futures often deliver a failure wrapped, for example in a CompletionException, so one
        // level of cause is unwrapped to reach the coded message.
        Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        // A null message becomes "", which falls through to the generic error key.
        String key = switch (cause.getMessage() == null ? "" : cause.getMessage()) {
            case "team-not-found" -> "teams.team-not-found";
            case "target-not-in-team" -> "teams.target-not-in-team";
            default -> "teams.generic-error";
        };
        // The reply is scheduled on the server's main thread because a future's failure callback
        // may run on another thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.sendMessage(plugin.messages().get(key)));
    }
}
