// Stand-in for the Paper server API (not the real server): a mob, whose AI can be switched off.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class Mob extends LivingEntity {
    private volatile boolean aware = true;

    protected Mob(Location location) {
        super(UUID.randomUUID(), location);
    }

    /** An unaware mob does not act on its own: no pathfinding, targeting or wandering. */
    public boolean isAware() { return aware; }
    public void setAware(boolean aware) { this.aware = aware; }
}
