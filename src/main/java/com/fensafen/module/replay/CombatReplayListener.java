package com.fensafen.module.replay;

import com.fensafen.combat.Attackers;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Feeds the replay manager: each PvP hit that lands starts or extends a recording, and a quit ends
 * the quitting anchor's recording.
 */
public final class CombatReplayListener implements Listener {
    private final CombatReplayManager manager;

    public CombatReplayListener(CombatReplayManager manager) {
        this.manager = manager;
    }

    /**
     * A hit on a player by another player, directly or with a projectile they shot. Runs at
     * MONITOR and skips cancelled hits, so only hits that are dealt count.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = Attackers.attackingPlayer(event.getDamager());
        // A player hurting themselves, e.g. with their own arrow, is not a fight.
        if (attacker != null && !attacker.equals(victim)) {
            manager.onPvpHit(attacker, victim);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        manager.handleQuit(event.getPlayer());
    }
}
