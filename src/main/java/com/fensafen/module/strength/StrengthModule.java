/*
 * Ties a StrengthService to the module lifecycle. On enable it creates the service, initializes it
 * and registers a listener that shares it. On disable it shuts the service down and drops it, so
 * the accessor returns null whenever the module is off.
 */
package com.fensafen.module.strength;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;

public final class StrengthModule extends AbstractModule {
    private final FensaFenPlugin plugin;
    private StrengthService strengthService;

    public StrengthModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override public String getId() { return "strength"; }

    @Override
    protected void onEnable() {
        this.strengthService = new StrengthService(plugin);
        strengthService.initialize();
        registerListener(new StrengthListener(strengthService));
    }

    @Override
    protected void onDisable() {
        // The null check covers a disable that was not preceded by a successful enable.
        if (strengthService != null) strengthService.shutdown();
        this.strengthService = null;
    }

    public StrengthService strengthService() { return strengthService; }
}
