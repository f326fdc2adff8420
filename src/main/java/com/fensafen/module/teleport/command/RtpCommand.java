/*
 * Handles the /rtp command, which has no aliases. A player sender is passed to the teleport
 * engine's random teleport, and any other sender gets the player-only message. Both branches
 * return true.
 */
package com.fensafen.module.teleport.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.teleport.TeleportEngine;

import java.util.Collections;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RtpCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final TeleportEngine engine;

    public RtpCommand(FensaFenPlugin plugin, TeleportEngine engine) {
        super(plugin, "rtp", "Randomly teleport into the wild", "/rtp", Collections.emptyList());
        this.plugin = plugin;
        this.engine = engine;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("teleport.player-only"));
            return true;
        }
        // Random teleport is left wholly to the engine; this method adds no checks of its own.
        engine.randomTeleport(player);
        return true;
    }
}
