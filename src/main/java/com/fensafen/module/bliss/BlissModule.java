/*
 * Ties a BlissService to the module lifecycle. On enable, it builds the service, lets it register
 * the talisman recipe, and schedules tick repeatedly, using the configured interval both as the
 * first delay and as the period. On disable, it removes the recipe and drops the reference, so
 * blissService() returns null while the module is disabled.
 */
package com.fensafen.module.bliss;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;

import org.bukkit.Bukkit;

public final class BlissModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private BlissService blissService;

    public BlissModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "bliss";
    }

    @Override
    protected void onEnable() {
        blissService = new BlissService(plugin);
        blissService.initialize();
        long interval = blissService.intervalTicks();
        registerTask(Bukkit.getScheduler().runTaskTimer(plugin, blissService::tick, interval, interval));
    }

    @Override
    protected void onDisable() {
        if (blissService != null) {
            blissService.shutdown();
        }
        blissService = null;
    }

    public BlissService blissService() {
        return blissService;
    }
}
