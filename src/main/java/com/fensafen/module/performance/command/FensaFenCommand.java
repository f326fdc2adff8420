/*
 * Routes the /fensafen admin command to config reload, the status dashboard, garbage collection
 * and chunk pre-generation, handing each action to the plugin or the PerformanceService. execute
 * handles reload first, then checks the status permission, then dispatches on the first argument.
 * Pregen arguments get a second dispatch on the second argument. Reload, gc, pregen start and
 * pregen stop are written to the plugin's audit log after they run; pause and resume are not
 * recorded.
 */
package com.fensafen.module.performance.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.performance.PerformanceService;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Main FensaFen admin dashboard.
 */
public final class FensaFenCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final PerformanceService performanceService;

    public FensaFenCommand(FensaFenPlugin plugin, PerformanceService performanceService) {
        super(plugin, "fensafen", "FensaFen admin dashboard", "/fensafen <status|reload|gc|pregen>",
                Collections.emptyList());
        this.plugin = plugin;
        this.performanceService = performanceService;
        // execute repeats this check by hand for every subcommand except reload.
        this.setPermission("fensafen.admin.status");
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Reload is checked before the status permission because it has its own node,
        // fensafen.admin.reload, checked in handleReload, so a sender holding only that node can
        // still reload.
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            handleReload(sender);
            return true;
        }

        if (!sender.hasPermission("fensafen.admin.status")) {
            sender.sendMessage(plugin.messages().get("fensafen.no-permission"));
            return true;
        }

        // No arguments or "status" sends the dashboard, and unknown first arguments reach the
        // default branch below, which also sends it, so a typo never produces an error.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            sender.sendMessage(performanceService.dashboard());
            return true;
        }

        // Locale.ROOT keeps matching stable under locales such as Turkish, where default-locale
        // lower-casing changes the letter I.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "gc" -> {
                // The start message is sent before collectGc and the finish message and audit
                // entry after it returns, so the sender sees both ends of the collection.
                sender.sendMessage(plugin.messages().get("fensafen.gc-start"));
                performanceService.collectGc();
                sender.sendMessage(plugin.messages().get("fensafen.gc-finish"));
                plugin.auditLog().record(sender.getName(), "gc", "explicit garbage collection requested");
            }
            case "pregen" -> handlePregen(sender, args);
            default -> sender.sendMessage(performanceService.dashboard());
        }
        return true;
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("fensafen.admin.reload")) {
            sender.sendMessage(plugin.messages().get("fensafen.no-permission"));
            return;
        }
        sender.sendMessage(plugin.messages().get("fensafen.reload-start"));

        // Re-read config.yml and messages.yml.
        plugin.reloadConfig();
        plugin.messages().reload();
        // Reload every registered module and count how many were refreshed.
        int reloaded = plugin.moduleManager().reloadModules();

        // The refreshed count fills the "modules" placeholder, so three refreshed modules render
        // as "3".
        sender.sendMessage(plugin.messages().get("fensafen.reload-done",
                Map.of("modules", String.valueOf(reloaded))));
        plugin.auditLog().record(sender.getName(), "reload",
                "config.yml + messages.yml reparsed; modules refreshed=" + reloaded);
    }

    private void handlePregen(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // Usage texts in this method are inline markup parsed directly rather than keys looked
            // up in messages.yml.
            sender.sendMessage(plugin.messages().parse("<yellow>Usage: <white>/fensafen pregen <start|pause|resume|stop|status> [world] [radius]</white></yellow>"));
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "start" -> {
                // "pregen start world 10" is four tokens because args[0] is "pregen", so the world
                // is args[2] and the radius args[3].
                if (args.length < 4) {
                    sender.sendMessage(plugin.messages().parse("<yellow>Usage: <white>/fensafen pregen start <world> <radius></white></yellow>"));
                    return;
                }
                World world = Bukkit.getWorld(args[2]);
                if (world == null) {
                    sender.sendMessage(plugin.messages().parse("<red>World not found.</red>"));
                    return;
                }
                // A non-numeric radius falls back to 1 and zero or negative values are raised to
                // 1, e.g. "abc" gives 1, "-5" gives 1 and "32" gives 32; the run is always centred
                // on chunk 0,0.
                int radius = Math.max(1, parseInt(args[3], 1));
                // An empty result from startPregeneration is taken to mean a run is already active
                // for that world, and in that case nothing is audited.
                if (performanceService.startPregeneration(world.getName(), 0, 0, radius).isEmpty()) {
                    sender.sendMessage(plugin.messages().parse("<red>Pre-generation is already running for <white>" + world.getName() + "</white>.</red>"));
                    return;
                }
                sender.sendMessage(plugin.messages().parse("<green>Pre-generation started for <white>" + world.getName() + "</white>.</green>"));
                plugin.auditLog().record(sender.getName(), "pregen-start", "world=" + world.getName() + " radius=" + radius);
            }
            case "pause" -> {
                if (args.length < 3) {
                    sender.sendMessage(plugin.messages().parse("<yellow>Usage: <white>/fensafen pregen pause <world></white></yellow>"));
                    return;
                }
                // The world argument is passed as typed, without the Bukkit.getWorld lookup that
                // start performs.
                performanceService.pausePregeneration(args[2]);
                sender.sendMessage(plugin.messages().parse("<yellow>Pre-generation paused.</yellow>"));
            }
            case "resume" -> {
                if (args.length < 3) {
                    sender.sendMessage(plugin.messages().parse("<yellow>Usage: <white>/fensafen pregen resume <world></white></yellow>"));
                    return;
                }
                performanceService.resumePregeneration(args[2]);
                sender.sendMessage(plugin.messages().parse("<green>Pre-generation resumed.</green>"));
            }
            case "stop" -> {
                if (args.length < 3) {
                    sender.sendMessage(plugin.messages().parse("<yellow>Usage: <white>/fensafen pregen stop <world></white></yellow>"));
                    return;
                }
                performanceService.stopPregeneration(args[2]);
                sender.sendMessage(plugin.messages().parse("<red>Pre-generation stopped.</red>"));
                plugin.auditLog().record(sender.getName(), "pregen-stop", "world=" + args[2]);
            }
            case "status" -> sender.sendMessage(performanceService.dashboard());
            default -> sender.sendMessage(plugin.messages().parse("<yellow>Usage: <white>/fensafen pregen <start|pause|resume|stop|status> [world] [radius]</white></yellow>"));
        }
    }

    /**
     * Any string Integer.parseInt rejects, including values outside the int range such as
     * "99999999999", yields the fallback.
     */
    private int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
