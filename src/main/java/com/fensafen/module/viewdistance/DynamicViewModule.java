/*
 * Connects the dynamic view-distance manager to the module lifecycle. Enabling creates the
 * manager, starts it and registers a listener bound to it. Disabling shuts the manager down.
 */
package com.fensafen.module.viewdistance;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;

public final class DynamicViewModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private DynamicViewManager manager;

    public DynamicViewModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "view-distance-manager";
    }

    @Override
    protected void onEnable() {
        manager = new DynamicViewManager(plugin);
        // start records each loaded world's simulation distance as the baseline that shutdown
        // later restores.
        manager.start();
        registerListener(new DynamicViewListener(manager));
    }

    @Override
    protected void onDisable() {
        if (manager != null) manager.shutdown();
        manager = null;
    }
}
