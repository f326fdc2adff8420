/*
 * On enable, it looks up the teams, Discord relay and auth modules. Only teams is required:
 * without it, a warning is logged and no service, listener, command or task is created. The relay
 * may be passed as null, and auth is only hooked in when present. Once the service is initialized,
 * it registers the listener, the recover command and a 2-tick timer.
 */
package com.fensafen.module.combatlog;

import com.fensafen.FensaFenPlugin;
import com.fensafen.database.dao.CombatLogDao;
import com.fensafen.database.dao.SqliteCombatLogDao;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.auth.HybridAuthModule;
import com.fensafen.module.combatlog.command.CombatRecoverCommand;
import com.fensafen.module.discord.DiscordRelayModule;
import com.fensafen.module.discord.DiscordRelayService;
import com.fensafen.module.teams.TeamsModule;
import com.fensafen.module.teams.TeamsService;

import org.bukkit.Bukkit;

public final class CombatLogModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private CombatLogService combatLogService;

    public CombatLogModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "combat-logger";
    }

    @Override
    protected void onEnable() {
        // orElse(null) turns a lookup that finds nothing into null, which the check below tests.
        TeamsService teamsService = plugin.moduleManager()
            .module("teams-system", TeamsModule.class)
            .map(TeamsModule::teamsService)
            .orElse(null);

        DiscordRelayService relayService = plugin.moduleManager()
            .module("discord-relay", DiscordRelayModule.class)
            .map(DiscordRelayModule::relayService)
            .orElse(null);

        if (teamsService == null) {
            plugin.getLogger().warning("[CombatLog] Teams module is not available; combat logger will remain inactive.");
            return;
        }

        // The config snapshot is rebuilt on every enable, so a re-enable picks up edited values.
        CombatLogConfig config = CombatLogConfig.from(plugin.getConfig());
        CombatLogDao dao = new SqliteCombatLogDao(plugin.database().dataSource());
        combatLogService = new CombatLogService(plugin, dao, teamsService, relayService, config);
        // initialize runs before the auth callback, listener, command and timer are attached to
        // the service.
        combatLogService.initialize();

        plugin.moduleManager()
            .module("auth-system", HybridAuthModule.class)
            .map(HybridAuthModule::authService)
            .ifPresent(auth -> {
                // The integration flag is set only inside this ifPresent, so it stays unset when
                // the auth module or its service is absent.
                auth.onAuthenticated(combatLogService::handleAuthenticated);
                combatLogService.setAuthIntegrated(true);
            });

        registerListener(new CombatLogListener(plugin, combatLogService));
        registerCommand(new CombatRecoverCommand(plugin, combatLogService));
        // The first tick runs after 2 ticks and then every 2 ticks, which is ten times a second at
        // 20 ticks per second.
        registerTask(Bukkit.getScheduler().runTaskTimer(plugin, combatLogService::tick, 2L, 2L));
    }

    @Override
    protected void onDisable() {
        // The null check covers the early return taken when teams was missing.
        if (combatLogService != null) {
            combatLogService.shutdown();
        }
        combatLogService = null;
    }

    public CombatLogService combatLogService() {
        return combatLogService;
    }
}
