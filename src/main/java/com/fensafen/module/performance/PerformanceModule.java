/*
 * Plugs the performance service into the module lifecycle. Enabling builds the service from the
 * current configuration, initializes it and registers its command. Disabling shuts the service
 * down and drops it, and reload passes through to it.
 */
package com.fensafen.module.performance;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.Reloadable;
import com.fensafen.module.discord.DiscordRelayModule;
import com.fensafen.module.discord.DiscordRelayService;
import com.fensafen.module.performance.command.FensaFenCommand;

public final class PerformanceModule extends AbstractModule implements Reloadable {
    private final FensaFenPlugin plugin;
    private PerformanceService performanceService;

    public PerformanceModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "performance-system";
    }

    @Override
    protected void onEnable() {
        // The relay service is optional: when the discord-relay module is not present, null is
        // passed and the performance service is built without it.
        DiscordRelayService relayService = this.plugin.moduleManager()
            .module("discord-relay", DiscordRelayModule.class)
            .map(DiscordRelayModule::relayService)
            .orElse(null);

        this.performanceService = new PerformanceService(this.plugin, relayService, PerformanceConfig.from(this.plugin.getConfig()));
        this.performanceService.initialize();
        this.registerCommand(new FensaFenCommand(this.plugin, this.performanceService));
    }

    @Override
    protected void onDisable() {
        if (this.performanceService != null) {
            this.performanceService.shutdown();
        }
        // Cleared so that reload and performanceService see null until the next enable.
        this.performanceService = null;
    }

    @Override
    public void reload() {
        if (this.performanceService != null) {
            this.performanceService.reload();
        }
    }

    /**
     * Returns null before the module is enabled and after it is disabled.
     */
    public PerformanceService performanceService() {
        return this.performanceService;
    }
}
