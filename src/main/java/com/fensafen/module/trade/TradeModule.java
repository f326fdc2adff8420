/*
 * Enables and disables the secure trading feature, registered under the module id
 * "secure-trading". Enabling creates a fresh TradeManager and wires the listener and both trade
 * commands to it. Disabling calls shutdown to cancel open sessions and refund their items, then
 * drops the manager.
 */
package com.fensafen.module.trade;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.trade.command.TradeAcceptCommand;
import com.fensafen.module.trade.command.TradeCommand;

public final class TradeModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private TradeManager manager;

    public TradeModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "secure-trading";
    }

    @Override
    protected void onEnable() {
        // The listener and both commands share this one manager, so requests and sessions are
        // visible to all of them.
        this.manager = new TradeManager(plugin);
        registerListener(new TradeListener(manager));
        registerCommand(new TradeCommand(plugin, manager));
        registerCommand(new TradeAcceptCommand(plugin, manager));
    }

    @Override
    protected void onDisable() {
        // The null check covers a disable that happens without a prior enable.
        if (manager != null) {
            manager.shutdown();
        }
        this.manager = null;
    }
}
