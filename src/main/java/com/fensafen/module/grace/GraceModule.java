/*
 * Builds the grace-period module. onEnable creates and initializes a GraceService, registers its
 * listener and /grace command, and schedules graceService.tick on an async thread every 20 ticks
 * (about once a second), starting after 20 ticks. onDisable shuts the service down and clears the
 * field.
 */
package com.fensafen.module.grace;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;

import org.bukkit.Bukkit;

public final class GraceModule extends AbstractModule {
    private final FensaFenPlugin plugin;
    private GraceService graceService;

    public GraceModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "grace-period";
    }

    @Override
    protected void onEnable() {
        this.graceService = new GraceService(plugin);
        // initialize runs before the listener, command and tick task get the service, so none of
        // them see it uninitialized.
        this.graceService.initialize();
        registerListener(new GraceListener(graceService, plugin.messages()));
        registerCommand(new GraceCommand(plugin, graceService));

        registerTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, graceService::tick, 20L, 20L));
    }

    @Override
    protected void onDisable() {
        if (graceService != null) {
            graceService.shutdown();
        }
        graceService = null;
    }

    /**
     * Returns null before onEnable has run and after onDisable.
     */
    public GraceService graceService() {
        return graceService;
    }
}
