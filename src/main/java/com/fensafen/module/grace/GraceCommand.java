/*
 * Runs /grace for senders holding fensafen.admin.grace, dispatching start, stop and add on the
 * lower-cased first argument. Durations go through GraceService.parseDurationMillis, and
 * parseDuration turns parse failures into a message plus a null result. Every path returns true,
 * so usage help comes from these messages rather than from Bukkit's own usage text.
 */
package com.fensafen.module.grace;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;

import java.util.Collections;

import org.bukkit.command.CommandSender;

public final class GraceCommand extends BaseCommand {
    private final FensaFenPlugin plugin;
    private final GraceService graceService;

    public GraceCommand(FensaFenPlugin plugin, GraceService graceService) {
        super(plugin, "grace", "Manage the server Grace Period", "/grace <start|stop|add> [duration]", Collections.emptyList());
        this.plugin = plugin;
        this.graceService = graceService;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("fensafen.admin.grace")) {
            sender.sendMessage(plugin.messages().get("grace.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(plugin.messages().get("grace.usage"));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "start" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.messages().get("grace.usage"));
                    return true;
                }
                Long millis = parseDuration(sender, args[1]);
                // A null result means the invalid-duration message has already been sent.
                if (millis == null) return true;
                // Whatever start returns is not used here, so the sender gets no reply from this
                // class on success.
                graceService.start(millis);
            }
            case "stop" -> {
                // stop reports whether a grace period was active; the end sequence runs only in
                // that case.
                if (graceService.stop()) {
                    graceService.triggerGraceEndSequence();
                } else {
                    sender.sendMessage(plugin.messages().get("grace.no-active"));
                }
            }
            case "add" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.messages().get("grace.usage"));
                    return true;
                }
                Long millis = parseDuration(sender, args[1]);
                if (millis == null) return true;

                // addTime returns false when no grace period is running, and that becomes the
                // no-active message.
                boolean success = graceService.addTime(millis);
                if (!success) {
                    sender.sendMessage(plugin.messages().get("grace.no-active"));
                }
            }
            default -> sender.sendMessage(plugin.messages().get("grace.usage"));
        }
        return true;
    }

    /**
     * Any IllegalArgumentException from the parser, including NumberFormatException, which extends
     * it, becomes the invalid-duration message and a null return.
     */
    private Long parseDuration(CommandSender sender, String raw) {
        try {
            return GraceService.parseDurationMillis(raw);
        } catch (IllegalArgumentException ex) {
            sender.sendMessage(plugin.messages().get("grace.invalid-duration"));
            return null;
        }
    }
}
