/*
 * Handles the /pregen admin command: it checks permission, then dispatches on the first argument
 * to start, stop or report the status of a pre-generation run held by the chunk pregeneration
 * manager. Start parses the radius, picks a world and passes the sender's UUID, or null for
 * non-players, to the manager.
 */
package com.fensafen.module.pregen.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.pregen.ChunkPregenManager;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PregenCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final ChunkPregenManager manager;

    public PregenCommand(FensaFenPlugin plugin, ChunkPregenManager manager) {
        super(plugin, "pregen", "Background world pre-generation", "/pregen start <radius> | stop | status", Collections.emptyList());
        this.plugin = plugin;
        this.manager = manager;
        setPermission("fensafen.admin.pregen");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("fensafen.admin.pregen")) {
            sender.sendMessage(plugin.messages().get("no-permission"));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(plugin.messages().get("pregen.usage"));
            return true;
        }
        // Lowercasing with Locale.ROOT lets "START" or "Status" match under any default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.messages().get("pregen.usage"));
                    return true;
                }
                int radius;
                try {
                    // Only non-numeric input is rejected here; zero or negative values reach the
                    // manager unchanged.
                    radius = Integer.parseInt(args[1]);
                } catch (NumberFormatException ex) {
                    sender.sendMessage(plugin.messages().get("pregen.bad-radius"));
                    return true;
                }
                // A non-player sender such as the console has no world of its own, so the server's
                // first loaded world is used.
                World world = (sender instanceof Player player) ? player.getWorld() : plugin.getServer().getWorlds().get(0);
                UUID admin = (sender instanceof Player player) ? player.getUniqueId() : null;
                // A false result from start is reported as an already-running run, and the started
                // message is skipped.
                if (!manager.start(world, radius, admin)) {
                    sender.sendMessage(plugin.messages().get("pregen.already-running"));
                    return true;
                }
                sender.sendMessage(plugin.messages().get("pregen.started",
                        Map.of("world", world.getName(), "radius", String.valueOf(radius))));
            }
            case "stop" -> {
                // A successful stop sends nothing from this command.
                if (!manager.stop()) {
                    sender.sendMessage(plugin.messages().get("pregen.not-running"));
                }
            }
            case "status" -> {
                String status = manager.statusLine();
                // A null status line is treated as no active run; otherwise the line is parsed as
                // message markup.
                sender.sendMessage(status == null
                        ? plugin.messages().get("pregen.not-running")
                        : plugin.messages().parse(status));
            }
            default -> sender.sendMessage(plugin.messages().get("pregen.usage"));
        }
        // Every path returns true, so bad input gets a plugin message rather than Bukkit's usage
        // text.
        return true;
    }
}
