/*
 * Handles the player team command by lowercasing the first argument and sending it to a
 * TeamsService operation. Most operations return futures whose failures go to handleError, while
 * setbanner, setlogo, setcolor and war are called directly, and the surrounding try catches any
 * exception thrown during dispatch. handleError maps known error codes carried in exception
 * messages to "teams." message keys and replies on the main thread. With no arguments or an
 * unknown subcommand, the player gets the formatted help text.
 */
package com.fensafen.module.teams.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.teams.TeamsService;
import com.fensafen.module.teams.gui.TeamLogoGUI;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Player-facing {@code /team} command. */
public final class TeamCommand extends BaseCommand {
    /**
     * This is raw tagged text passed to messages().parse, not a message key. The "color" alias
     * handled in execute is not listed here.
     */
    private static final String HELP =
            "<gradient:#00e5ff:#2979ff><bold>Team Commands</bold></gradient>\n"
          + "<gray>Membership</gray> <dark_gray>»</dark_gray> <green>/team create</green> <dark_gray>·</dark_gray> <green>/team invite</green> "
          + "<dark_gray>·</dark_gray> <green>/team join</green> <dark_gray>·</dark_gray> <yellow>/team leave</yellow>\n"
          + "<gray>Manage</gray> <dark_gray>»</dark_gray> <red>/team kick</red> <dark_gray>·</dark_gray> <aqua>/team transfer</aqua> "
          + "<dark_gray>·</dark_gray> <red>/team disband</red> <dark_gray>·</dark_gray> <aqua>/team pvp</aqua>\n"
          + "<gray>Info</gray> <dark_gray>»</dark_gray> <white>/team info</white> <dark_gray>·</dark_gray> <white>/team list</white>\n"
          + "<gray>Identity</gray> <dark_gray>»</dark_gray> <gold>/team setbanner</gold> <dark_gray>·</dark_gray> <gold>/team logo</gold> "
          + "<dark_gray>·</dark_gray> <gold>/team setlogo</gold> <dark_gray>·</dark_gray> <gold>/team setcolor</gold>\n"
          + "<gray>War</gray> <dark_gray>»</dark_gray> <red>/team war</red>";

    private final FensaFenPlugin plugin;
    private final TeamsService teamsService;

    public TeamCommand(FensaFenPlugin plugin, TeamsService teamsService) {
        super(plugin, "team", "Teams command", "/team <create|invite|join|leave|kick|transfer|disband|pvp|info|list|setbanner|logo|setlogo|setcolor|war>", Collections.emptyList());
        this.plugin = plugin;
        this.teamsService = teamsService;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("teams.command-player-only"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        String sub = args[0].toLowerCase();
        List<String> tail = Arrays.asList(args).subList(1, args.length);
        // Catches exceptions thrown synchronously by any service call, including the direct calls
        // that return no future, and reports them through the same error mapping.
        try {
            switch (sub) {
                case "create" -> {
                    if (tail.size() != 1) {
                        player.sendMessage(plugin.messages().get("teams.usage-create"));
                        return true;
                    }
                    teamsService.createTeam(player, tail.get(0)).exceptionally(ex -> {
                        handleError(player, ex);
                        return null;
                    });
                }
                case "invite" -> {
                    if (tail.size() != 1) {
                        player.sendMessage(plugin.messages().get("teams.usage-invite"));
                        return true;
                    }
                    Player target = Bukkit.getPlayerExact(tail.get(0));
                    if (target == null) {
                        player.sendMessage(plugin.messages().get("teams.player-offline"));
                        return true;
                    }
                    teamsService.invitePlayer(player, target).exceptionally(ex -> {
                        handleError(player, ex);
                        return null;
                    });
                }
                case "join" -> {
                    if (tail.size() != 1) {
                        player.sendMessage(plugin.messages().get("teams.usage-join"));
                        return true;
                    }
                    teamsService.joinTeam(player, tail.get(0)).exceptionally(ex -> {
                        handleError(player, ex);
                        return null;
                    });
                }
                // Takes no arguments, and any extra arguments are ignored because the tail is not
                // checked.
                case "leave" -> teamsService.leaveTeam(player).exceptionally(ex -> {
                    handleError(player, ex);
                    return null;
                });
                case "kick" -> {
                    if (tail.size() != 1) {
                        player.sendMessage(plugin.messages().get("teams.usage-kick"));
                        return true;
                    }
                    teamsService.kickMember(player, tail.get(0)).exceptionally(ex -> {
                        handleError(player, ex);
                        return null;
                    });
                }
                // Toggles friendly fire for the sender's team context, and extra arguments are
                // ignored here as well.
                case "pvp" -> teamsService.toggleFriendlyFire(player).exceptionally(ex -> {
                    handleError(player, ex);
                    return null;
                });
                case "info" -> {
                    // Null when no name is given, which leaves the choice of team to showInfo.
                    // Only the first argument is used.
                    String teamName = tail.isEmpty() ? null : tail.get(0);
                    teamsService.showInfo(player, teamName).exceptionally(ex -> {
                        handleError(player, ex);
                        return null;
                    });
                }
                case "list" -> {
                    // Defaults to page 1, and a non-numeric argument also falls back to 1. For
                    // example "/team list 3" gives 3 and "/team list abc" gives 1, while "-2"
                    // passes through as -2.
                    int page = tail.isEmpty() ? 1 : parseInt(tail.get(0), 1);
                    teamsService.listTeams(player, page).exceptionally(ex -> {
                        handleError(player, ex);
                        return null;
                    });
                }
                case "setbanner" -> {
                    ItemStack hand = player.getInventory().getItemInMainHand();
                    // Any material whose name ends in "_BANNER" qualifies, for example
                    // WHITE_BANNER and also WHITE_WALL_BANNER. An empty hand or any other item
                    // gets the hold-a-banner message.
                    if (hand != null && hand.getType().name().endsWith("_BANNER")) {
                        teamsService.setTeamBanner(player, hand);
                    } else {
                        player.sendMessage(plugin.messages().get("teams.banner-need-hold"));
                    }
                }
                case "logo" -> {
                    // Opens the logo menu and takes no arguments.
                    TeamLogoGUI.open(player, teamsService, plugin.messages());
                }
                case "setlogo" -> {
                    if (tail.size() != 1) {
                        player.sendMessage(plugin.messages().get("teams.usage-setlogo"));
                        return true;
                    }
                    // The raw argument is passed on, so any validation of the value happens inside
                    // the service.
                    teamsService.setLogoColor(player, tail.get(0));
                }
                // "color" is accepted as an alias of "setcolor".
                case "setcolor", "color" -> {
                    if (tail.size() != 1) {
                        player.sendMessage(plugin.messages().get("teams.usage-setcolor"));
                        return true;
                    }
                    teamsService.setTeamColor(player, tail.get(0));
                }
                case "war" -> {
                    if (tail.size() != 1) {
                        player.sendMessage(plugin.messages().get("teams.usage-war"));
                        return true;
                    }
                    // Called directly, so only a synchronous exception reaches handleError,
                    // through the catch below.
                    teamsService.declareWar(player, tail.get(0));
                }
                case "transfer" -> {
                    if (tail.size() != 1) {
                        player.sendMessage(plugin.messages().get("teams.usage-transfer-player"));
                        return true;
                    }
                    // The target is passed as a name string without an online lookup, unlike
                    // invite.
                    teamsService.transferLeadership(player, tail.get(0)).exceptionally(ex -> {
                        handleError(player, ex);
                        return null;
                    });
                }
                case "disband" -> teamsService.disbandOwnTeam(player).exceptionally(ex -> {
                    handleError(player, ex);
                    return null;
                });
                default -> sendHelp(player);
            }
        } catch (Exception ex) {
            // A synchronous exception with a cause is reported by its cause's message, otherwise
            // by its own.
            handleError(player, ex);
        }
        return true;
    }

    private void handleError(Player player, Throwable throwable) {
        Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        // Each known code maps to the same name with a "teams." prefix. For example, a message of
        // "team-full" becomes "teams.team-full", and any other message, or a null one, gives
        // "teams.generic-error".
        String key = switch (cause.getMessage() == null ? "" : cause.getMessage()) {
            case "already-in-team" -> "teams.already-in-team";
            case "team-exists" -> "teams.team-exists";
            case "not-in-team" -> "teams.not-in-team";
            case "not-leader" -> "teams.not-leader";
            case "team-full" -> "teams.team-full";
            case "no-invite" -> "teams.no-invite";
            case "player-offline" -> "teams.player-offline";
            case "target-in-team" -> "teams.target-in-team";
            case "target-not-in-team" -> "teams.target-not-in-team";
            case "team-not-found" -> "teams.team-not-found";
            case "leader-must-transfer" -> "teams.leader-must-transfer";
            default -> "teams.generic-error";
        };
        // Even errors caught synchronously are sent through the scheduler, so the reply arrives on
        // a later main-thread tick rather than at once.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.sendMessage(plugin.messages().get(key)));
    }

    /**
     * Returns the fallback for any text Integer.parseInt rejects, including values outside the int
     * range.
     */
    private int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private void sendHelp(Player player) {
        // Uses parse instead of get because HELP is tagged text rather than a message key.
        player.sendMessage(plugin.messages().parse(HELP));
    }
}
