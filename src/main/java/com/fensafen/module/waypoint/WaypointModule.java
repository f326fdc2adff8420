/*
 * Builds the waypoint feature on enable. It looks up the teams service if the teams-system module
 * is present, and backs the manager with a SQLite DAO over the plugin's data source. It then
 * starts the manager and registers its listener and command. Disable shuts the manager down.
 */
package com.fensafen.module.waypoint;

import com.fensafen.FensaFenPlugin;
import com.fensafen.database.dao.SqliteWaypointDao;
import com.fensafen.database.dao.WaypointDao;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.teams.TeamsModule;
import com.fensafen.module.teams.TeamsService;
import com.fensafen.module.waypoint.command.WaypointCommand;

public final class WaypointModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private WaypointManager manager;

    public WaypointModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "waypoint-registry";
    }

    @Override
    protected void onEnable() {
        // With no teams module, teamsService stays null, and teamWaypoint then replies
        // waypoint.team-unavailable instead of broadcasting.
        TeamsService teamsService = plugin.moduleManager().module("teams-system", TeamsModule.class)
                .map(TeamsModule::teamsService).orElse(null);
        WaypointDao dao = new SqliteWaypointDao(plugin.database().dataSource());
        manager = new WaypointManager(plugin, dao, teamsService);
        // The manager starts before the listener is registered, so the schema is initialised and
        // players already online are queued for loading before join events reach the manager.
        manager.start();
        registerListener(new WaypointListener(manager));
        registerCommand(new WaypointCommand(plugin, manager));
    }

    @Override
    protected void onDisable() {
        if (manager != null) manager.shutdown();
        manager = null;
    }
}
