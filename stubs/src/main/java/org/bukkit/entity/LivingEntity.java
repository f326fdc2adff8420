// Stand-in for the Paper server API (not the real server): an entity with health.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public abstract class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20.0;

    protected LivingEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + health);
        }
        this.health = health;
    }

    public double getMaxHealth() {
        return 20.0;
    }

    public boolean isDead() {
        return health <= 0;
    }

    /** Lowers health by the amount, to no less than 0. */
    public void damage(double amount) {
        health = Math.max(0.0, health - amount);
    }
}
