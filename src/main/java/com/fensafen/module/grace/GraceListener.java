package com.fensafen.module.grace;

import com.fensafen.combat.Attackers;
import com.fensafen.config.MessageService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Enforces an active Grace Period: player-versus-player damage and explosions are cancelled, and
 * joining players are shown the Grace BossBar.
 */
public final class GraceListener implements Listener {
    private final GraceService graceService;
    private final MessageService messages;

    public GraceListener(GraceService graceService, MessageService messages) {
        this.graceService = graceService;
        this.messages = messages;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        graceService.onPlayerJoin(event.getPlayer());
    }

    /**
     * Only hits on a player by another player, directly or with a projectile they shot, are
     * cancelled; the attacker is told why on the action bar.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim) || !graceService.isActive()) {
            return;
        }
        Player attacker = Attackers.attackingPlayer(event.getDamager());
        // A player hurting themselves, e.g. with their own arrow, is not PvP.
        if (attacker == null || attacker.equals(victim)) {
            return;
        }
        event.setCancelled(true);
        attacker.sendActionBar(messages.line("grace.pvp-blocked"));
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (graceService.isActive()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (graceService.isActive()) {
            event.setCancelled(true);
        }
    }
}
