// Stand-in for the Paper server API (not the real server): a lit TNT entity and its velocity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class TNTPrimed extends Entity {
    private Vector velocity = new Vector(0, 0, 0);
    private Entity source;

    public TNTPrimed(Location location) {
        super(UUID.randomUUID(), location);
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    /** Who lit it, e.g. the player who placed it; null when unknown. */
    public Entity getSource() { return source; }
    @Override
    public String getName() {
        return "Primed TNT";
    }
}
