/*
 * Plugs explosion recovery into the plugin's module system under the id explosion-recovery.
 * onEnable reads the config and creates and starts the manager before registering the listener.
 * onDisable shuts the manager down, which writes any queued blocks, and then drops the reference.
 */
package com.fensafen.module.explosion;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;

public final class ExplosionRecoveryModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private ExplosionRecoveryManager manager;

    public ExplosionRecoveryModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "explosion-recovery";
    }

    @Override
    protected void onEnable() {
        ExplosionRecoveryConfig config = ExplosionRecoveryConfig.from(plugin.getConfig());
        manager = new ExplosionRecoveryManager(plugin, config);
        manager.start();
        registerListener(new ExplosionListener(manager));
    }

    @Override
    protected void onDisable() {
        if (manager != null) {
            manager.shutdown();
        }
        manager = null;
    }
}
