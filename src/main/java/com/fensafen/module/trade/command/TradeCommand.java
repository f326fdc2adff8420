package com.fensafen.module.trade.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.trade.TradeManager;

import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Player-only command that sends a trade request to an online player; the trade manager decides
 * whether it can be made.
 */
public final class TradeCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final TradeManager manager;

    public TradeCommand(FensaFenPlugin plugin, TradeManager manager) {
        super(plugin, "trade", "Ask a player to trade", "/trade <player>", Collections.emptyList());
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean execute(CommandSender sender, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("trade.player-only"));
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(plugin.messages().get("trade.usage"));
            return true;
        }
        // The partner must be online under exactly that name (case ignored).
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(plugin.messages().get("trade.player-offline"));
            return true;
        }
        manager.requestTrade(player, target);
        return true;
    }
}
