/*
 * Player-only /tpa checks in turn for a player sender, a name argument and an online target, and
 * answers each failure with its own message. Only when all three pass does it hand both players to
 * the teleport engine.
 */
package com.fensafen.module.teleport.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.teleport.TeleportEngine;

import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TpaCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final TeleportEngine engine;

    public TpaCommand(FensaFenPlugin plugin, TeleportEngine engine) {
        super(plugin, "tpa", "Ask to teleport to a player", "/tpa <player>", Collections.emptyList());
        this.plugin = plugin;
        this.engine = engine;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Only a player can be teleported, so console and other senders stop here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("teleport.player-only"));
            return true;
        }
        // Only args[0] is read; any extra words after the name are ignored.
        if (args.length < 1) {
            player.sendMessage(plugin.messages().get("teleport.usage"));
            return true;
        }
        // The target must be online under exactly that name (case ignored).
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(plugin.messages().get("teleport.player-offline"));
            return true;
        }
        // No check against naming oneself is made here, so that case reaches the engine; every
        // path returns true.
        engine.requestTpa(player, target);
        return true;
    }
}
