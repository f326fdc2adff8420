/*
 * Handles the /tpaccept command. A player sender, plus an optional requester name, is passed to
 * the teleport engine's acceptRequest. Console and other non-player senders get the player-only
 * message instead. Both branches return true.
 */
package com.fensafen.module.teleport.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.teleport.TeleportEngine;

import java.util.Collections;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TpaAcceptCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final TeleportEngine engine;

    public TpaAcceptCommand(FensaFenPlugin plugin, TeleportEngine engine) {
        super(plugin, "tpaccept", "Accept a teleport request", "/tpaccept [player]", Collections.emptyList());
        this.plugin = plugin;
        this.engine = engine;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("teleport.player-only"));
            return true;
        }
        // Only the first argument is read and any extra arguments are ignored; with no arguments
        // null is passed in place of a name.
        engine.acceptRequest(player, args.length >= 1 ? args[0] : null);
        return true;
    }
}
