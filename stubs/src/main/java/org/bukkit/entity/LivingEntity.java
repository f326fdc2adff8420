// Stand-in for the Paper server API (not the real server): an entity with health.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public abstract class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20.0;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();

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

    /** The effect replaces one of its type; durations are not counted down. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    /** Lowers health by the amount, to no less than 0. */
    public void damage(double amount) {
        health = Math.max(0.0, health - amount);
    }
}
