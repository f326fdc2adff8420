/*
 * Handles the /tradeaccept command by passing the sending player and an optional partner name to
 * the trade manager's acceptTrade. A sender that is not a player gets the trade.player-only
 * message instead.
 */
package com.fensafen.module.trade.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.trade.TradeManager;

import java.util.Collections;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TradeAcceptCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final TradeManager manager;

    public TradeAcceptCommand(FensaFenPlugin plugin, TradeManager manager) {
        super(plugin, "tradeaccept", "Accept a pending trade request",
                "/tradeaccept [player]", Collections.emptyList());
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean execute(CommandSender sender, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("trade.player-only"));
            return true;
        }
        // With no arguments the partner name is null, so acceptTrade has to pick the request
        // itself; arguments after the first are ignored.
        String partnerName = (args.length >= 1) ? args[0] : null;
        manager.acceptTrade(player, partnerName);
        // Returns true on every path, including the player-only rejection.
        return true;
    }
}
