/*
 * Enforces friendly-fire rules for direct hits, projectiles, TNT, fireballs, splash potions and
 * lingering clouds by asking TeamsService whether each attacker-victim pair must be spared.
 * onDamage cancels blocked hits at HIGHEST priority. onSkirmishHit runs later at MONITOR with
 * ignoreCancelled, so only hits that actually went through are recorded as inter-team hits. Each
 * blocked case shows the attacker an action-bar message and plays a shield sound through
 * notifyBlocked.
 */
package com.fensafen.module.teams.listener;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.teams.TeamsConfig;
import com.fensafen.module.teams.TeamsService;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;

public final class TeamsCombatListener implements Listener {

    private final TeamsService teamsService;
    private final FensaFenPlugin plugin;
    private final TeamsConfig config;

    public TeamsCombatListener(TeamsService teamsService, FensaFenPlugin plugin, TeamsConfig config) {
        this.teamsService = teamsService;
        this.plugin = plugin;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = resolveAttacker(event.getDamager());
        // Self-damage, such as a player's own arrow or TNT, is never blocked. Damage from mobs or
        // sources without an owner gives a null attacker and is ignored.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) return;
        if (!teamsService.shouldBlockFriendlyFire(attacker.getUniqueId(), victim.getUniqueId())) return;

        // Cancelling at HIGHEST overrides earlier listeners and also keeps this hit out of
        // onSkirmishHit.
        event.setCancelled(true);
        notifyBlocked(attacker);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSkirmishHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) return;

        // Hits cancelled by any listener, including onDamage, never reach this handler.
        teamsService.recordInterTeamHit(attacker.getUniqueId(), victim.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        // Potions thrown by dispensers or mobs have no player shooter and pass through untouched.
        if (!(event.getPotion().getShooter() instanceof Player attacker)) return;

        // Only blocked allies get an intensity of 0, which spares them (the affected list is a copy).
        // Every other entity in the splash still receives the effect, and the attacker is notified
        // once per splash.
        boolean blocked = false;
        for (LivingEntity entity : event.getAffectedEntities()) {
            if (entity instanceof Player victim
                    && teamsService.shouldBlockFriendlyFire(attacker.getUniqueId(), victim.getUniqueId())) {
                event.setIntensity(entity, 0);
                blocked = true;
            }
        }
        if (blocked) {
            notifyBlocked(attacker);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        if (!(event.getEntity().getSource() instanceof Player attacker)) return;

        // Removing a player from the affected list spares that ally from this application of the
        // cloud. removeIf reports whether any entry was removed, so the attacker may be notified
        // on every application while an ally stays inside.
        boolean blocked = event.getAffectedEntities().removeIf(entity ->
                entity instanceof Player victim
                        && teamsService.shouldBlockFriendlyFire(attacker.getUniqueId(), victim.getUniqueId()));
        if (blocked) {
            notifyBlocked(attacker);
        }
    }

    /**
     * Maps the damaging entity to the player who owns it: the player itself, a projectile's
     * shooter, a primed TNT's source, or a fireball's or small fireball's shooter. Anything else
     * gives null.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        if (damager instanceof TNTPrimed tnt && tnt.getSource() instanceof Player tntSource) {
            return tntSource;
        }
        if (damager instanceof Fireball fireball && fireball.getShooter() instanceof Player fireballShooter) {
            return fireballShooter;
        }
        if (damager instanceof SmallFireball smallFireball && smallFireball.getShooter() instanceof Player smallFireballShooter) {
            return smallFireballShooter;
        }
        return null;
    }

    private void notifyBlocked(Player attacker) {
        attacker.sendActionBar(plugin.messages().parse("<red>You cannot hurt your ally!</red>"));
        // At volume 0.4 the shield-block sound plays quieter than normal, and pitch 1 leaves it
        // unchanged. It plays at the attacker's location in the player sound category.
        attacker.playSound(attacker.getLocation(), Sound.ITEM_SHIELD_BLOCK, SoundCategory.PLAYERS, 0.4f, 1f);
    }
}
