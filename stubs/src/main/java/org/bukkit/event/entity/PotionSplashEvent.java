// Stand-in for the Paper server API (not the real server): a splash potion lands; each entity in
// reach gets its effects scaled by its intensity.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;

public class PotionSplashEvent extends EntityEvent implements Cancellable {
    private final Map<LivingEntity, Double> affected;
    private boolean cancelled;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affected) {
        super(potion);
        this.affected = affected;
    }

    public ThrownPotion getPotion() { return (ThrownPotion) entity; }

    /** A copy, as the server's: removing from it changes nothing. */
    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(affected.keySet()); }

    /** 0 to 1; 0 for an entity not affected. */
    public double getIntensity(LivingEntity entity) { return affected.getOrDefault(entity, 0.0); }

    /** An intensity of 0 or less takes the entity out of the splash. */
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0.0) {
            affected.remove(entity);
        } else {
            affected.put(entity, Math.min(intensity, 1.0));
        }
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
