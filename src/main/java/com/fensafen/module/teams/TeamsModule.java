/*
 * Assembles the teams system on enable. It takes a config snapshot, builds a SQLite-backed DAO on
 * the plugin's data source, and constructs a single TeamsService that every listener, command and
 * task shares. It also schedules two repeating tasks: an asynchronous invite sweep and a
 * main-thread proximity war scan. Disable only clears the module's references.
 */
package com.fensafen.module.teams;

import com.fensafen.FensaFenPlugin;
import com.fensafen.database.dao.SqliteTeamsDao;
import com.fensafen.database.dao.TeamsDao;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.combatlog.CombatLogModule;
import com.fensafen.module.combatlog.CombatLogService;
import com.fensafen.module.teams.command.TeamAdminCommand;
import com.fensafen.module.teams.command.TeamCommand;
import com.fensafen.module.teams.gui.TeamLogoListener;
import com.fensafen.module.teams.listener.TeamsChatListener;
import com.fensafen.module.teams.listener.TeamsCombatListener;
import com.fensafen.module.teams.listener.TeamsCraftListener;
import com.fensafen.module.teams.listener.TeamsPlayerListener;

import org.bukkit.Bukkit;

/**
 * Teams module: wires the teams service, its listeners, commands, the invite
 * cleanup task and the proximity war scanner.
 */
public final class TeamsModule extends AbstractModule {
    private final FensaFenPlugin plugin;
    private TeamsService teamsService;
    private TeamsDao teamsDao;

    public TeamsModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override public String getId() { return "teams-system"; }

    @Override
    protected void onEnable() {
        TeamsConfig config = TeamsConfig.from(plugin.getConfig());
        this.teamsDao = new SqliteTeamsDao(plugin.database().dataSource());
        this.teamsService = new TeamsService(plugin, teamsDao, config, plugin.messages());
        // Initialize and bootstrap both finish before any listener, command or task is registered
        // to use the service.
        teamsService.initialize();
        teamsService.bootstrap();

        // Listeners
        registerListener(new TeamsPlayerListener(teamsService));
        registerListener(new TeamsCombatListener(teamsService, plugin, config));
        registerListener(new TeamsChatListener(teamsService));
        // Only the banner-shield flag from the snapshot is passed here, not the whole config.
        registerListener(new TeamsCraftListener(teamsService, config.autoBannerShields()));
        registerListener(new TeamLogoListener());

        // Commands
        registerCommand(new TeamCommand(plugin, teamsService));
        registerCommand(new TeamAdminCommand(plugin, teamsService));

        // Async TTL sweep for invites.
        registerTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                teamsService::cleanupInvites, 20L * 30, 20L * 30));

        // Sync proximity war scanner; passes the combat-log service when that module is loaded.
        registerTask(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The lookup runs on every scan, so the scan reflects whether combat-logger is
            // currently loaded, and passes null when it is not.
            CombatLogService combatLog = plugin.moduleManager().module("combat-logger", CombatLogModule.class)
                    .map(CombatLogModule::combatLogService).orElse(null);
            teamsService.scanProximityWars(combatLog);
        }, config.warScanIntervalTicks(), config.warScanIntervalTicks()));
    }

    @Override
    protected void onDisable() {
        // After disable, teamsService() returns null.
        this.teamsService = null;
        this.teamsDao = null;
    }

    public TeamsService teamsService() { return teamsService; }
}
