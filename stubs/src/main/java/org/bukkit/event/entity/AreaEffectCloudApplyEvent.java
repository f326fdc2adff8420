// Stand-in for the Paper server API (not the real server): a lingering cloud applies its effects to
// the entities in it.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class AreaEffectCloudApplyEvent extends EntityEvent implements Cancellable {
    private final List<LivingEntity> affected;
    private boolean cancelled;

    public AreaEffectCloudApplyEvent(AreaEffectCloud cloud, List<LivingEntity> affected) {
        super(cloud);
        this.affected = affected;
    }

    @Override
    public AreaEffectCloud getEntity() { return (AreaEffectCloud) entity; }

    /** The list itself, as the server's: removing an entity spares it. */
    public List<LivingEntity> getAffectedEntities() { return affected; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
