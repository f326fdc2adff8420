package com.fensafen.module.combatlog;

import com.fensafen.FensaFenPlugin;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Feeds the server's events to the combat logger: hits between players tag both, quits and joins
 * drive the grace window and the penalties, deaths end combat, and the blocked items cannot be
 * used while tagged.
 */
public final class CombatLogListener implements Listener {
    private final FensaFenPlugin plugin;
    private final CombatLogService combatLogService;

    public CombatLogListener(FensaFenPlugin plugin, CombatLogService combatLogService) {
        this.plugin = plugin;
        this.combatLogService = combatLogService;
    }

    /**
     * MONITOR with ignoreCancelled, so only hits that land tag; a hit blocked as friendly fire or
     * during grace does not. A projectile counts as its shooter's hit; hitting oneself never tags.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = null;
        if (event.getDamager() instanceof Player player) {
            attacker = player;
        } else if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }
        if (attacker != null && !attacker.getUniqueId().equals(victim.getUniqueId())) {
            combatLogService.recordHit(attacker, victim);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        combatLogService.handleQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        combatLogService.handleJoin(event.getPlayer());
        combatLogService.handleLocationPenaltyJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        combatLogService.handleDeath(event.getEntity());
    }

    /**
     * Not ignoreCancelled: the server fires right-clicks in the air already cancelled, and those
     * must be checked too.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction().isRightClick()) {
            blockInCombat(event.getPlayer(), event.getItem(), event);
        }
    }

    /** Covers food whose eating started before the tag. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        blockInCombat(event.getPlayer(), event.getItem(), event);
    }

    private void blockInCombat(Player player, ItemStack item, Cancellable event) {
        if (item == null || !combatLogService.config().blockedItems().contains(item.getType())
                || !combatLogService.isInCombat(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        player.sendMessage(plugin.messages().get("combatlog.item-blocked", Map.of("item", item.getType().name())));
    }
}
