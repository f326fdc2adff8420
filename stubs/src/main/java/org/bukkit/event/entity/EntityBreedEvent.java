// Stand-in for the Paper server API (not the real server).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private final LivingEntity breeder;
    private boolean cancelled;

    public EntityBreedEvent(LivingEntity child, LivingEntity breeder) {
        super(child);
        this.breeder = breeder;
    }

    /** The entity that made the parents breed, e.g. the player who fed them; may be null. */
    public LivingEntity getBreeder() { return breeder; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
