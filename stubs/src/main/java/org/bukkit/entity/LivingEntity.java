// Stand-in for the Paper server API (not the real server): an entity with health, attributes and
// potion effects.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public abstract class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20.0;
    /** The player whose hit killed it, set when it dies; null for another death. */
    private Player killer;
    private boolean removeWhenFarAway;
    private boolean canPickupItems;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    /** Each effect with the server tick at which it ends. */
    private final Map<PotionEffectType, ActiveEffect> effects = new EnumMap<>(PotionEffectType.class);

    protected LivingEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
    }

    /** Never above the max health, which may have been lowered since the health was set. */
    public double getHealth() { return Math.min(health, getMaxHealth()); }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + health);
        }
        this.health = health;
    }

    /** The value of the MAX_HEALTH attribute. */
    public double getMaxHealth() {
        return getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    public boolean isDead() {
        return health <= 0;
    }

    /** Lowers health by the amount, to no less than 0. */
    public void damage(double amount) {
        health = Math.max(0.0, getHealth() - amount);
    }

    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
    public void setCanPickupItems(boolean pickup) { this.canPickupItems = pickup; }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    /**
     * As the server does, an effect already there is kept when it is stronger, or as strong and
     * lasts longer; otherwise the new one replaces it.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        long now = Bukkit.getServer().getCurrentTick();
        ActiveEffect current = effects.get(effect.getType());
        if (current != null && current.endTick > now && (current.effect.getAmplifier() > effect.getAmplifier()
                || current.effect.getAmplifier() == effect.getAmplifier() && current.endTick > now + effect.getDuration())) {
            return true;
        }
        effects.put(effect.getType(), new ActiveEffect(effect, now + effect.getDuration()));
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return getActivePotionEffects().stream().anyMatch(effect -> effect.getType() == type);
    }

    /** The effects that have not run out, each with the ticks it has left. */
    public Collection<PotionEffect> getActivePotionEffects() {
        long now = Bukkit.getServer().getCurrentTick();
        effects.values().removeIf(active -> active.endTick <= now);
        Collection<PotionEffect> active = new ArrayList<>();
        for (ActiveEffect effect : effects.values()) {
            active.add(effect.effect.withDuration((int) Math.min(Integer.MAX_VALUE, effect.endTick - now)));
        }
        return active;
    }

    /** Also takes over the health and the attributes' base values. */
    @Override
    public void loadData(Entity saved) {
        super.loadData(saved);
        LivingEntity living = (LivingEntity) saved;
        health = living.health;
        living.attributes.forEach((attribute, instance) -> attributes.get(attribute).setBaseValue(instance.getBaseValue()));
    }

    private record ActiveEffect(PotionEffect effect, long endTick) {
    }
}
