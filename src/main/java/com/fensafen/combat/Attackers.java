package com.fensafen.combat;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;

/**
 * Finds the player behind a hit, for the listeners that only count player-versus-player damage.
 */
public final class Attackers {
    private Attackers() {
    }

    /**
     * The damager itself when it is a player, the shooter when it is a projectile shot by a
     * player, otherwise null.
     */
    public static Player attackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }
}
