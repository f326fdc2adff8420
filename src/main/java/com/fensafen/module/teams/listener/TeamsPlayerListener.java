/*
 * Keeps team state in step with connections. On join it clears stale scoreboard membership and
 * then reloads the player's team; on quit it prunes invites.
 */
package com.fensafen.module.teams.listener;

import com.fensafen.module.teams.TeamsService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class TeamsPlayerListener implements Listener {

    private final TeamsService teamsService;

    public TeamsPlayerListener(TeamsService teamsService) {
        this.teamsService = teamsService;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // refreshPlayerTeam waits for the cleanup future to finish, but pushLogosToAll runs at
        // once without waiting for either.
        teamsService.cleanupOrphanedScoreboardMembership(event.getPlayer())
                .thenRun(() -> teamsService.refreshPlayerTeam(event.getPlayer()));
        teamsService.pushLogosToAll();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        teamsService.cleanupInvites();
    }
}
