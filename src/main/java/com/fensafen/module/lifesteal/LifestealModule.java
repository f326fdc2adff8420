/*
 * Wires the lifesteal service into the plugin. onEnable builds and initializes the service,
 * registers its listener and subscribes its handleKill to the kill attribution bus. onDisable
 * undoes this in reverse: it unsubscribes, shuts the service down and clears the references.
 */
package com.fensafen.module.lifesteal;

import com.fensafen.FensaFenPlugin;
import com.fensafen.combat.KillAttributionBus;
import com.fensafen.module.AbstractModule;

public final class LifestealModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private LifestealService lifestealService;
    /**
     * Kept so onDisable can hand the exact subscribed instance back to unsubscribe.
     */
    private KillAttributionBus.KillObserver killObserver;

    public LifestealModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "lifesteal";
    }

    @Override
    protected void onEnable() {
        lifestealService = new LifestealService(plugin);
        lifestealService.initialize();
        registerListener(new LifestealListener(lifestealService));

        // Kill credit is taken from the kill attribution bus.
        killObserver = lifestealService::handleKill;
        plugin.killAttributionBus().subscribe(killObserver);
    }

    @Override
    protected void onDisable() {
        if (killObserver != null) {
            plugin.killAttributionBus().unsubscribe(killObserver);
            killObserver = null;
        }
        if (lifestealService != null) {
            lifestealService.shutdown();
        }
        lifestealService = null;
    }

    /**
     * Returns null before onEnable runs and after onDisable clears it.
     */
    public LifestealService lifestealService() {
        return lifestealService;
    }
}
