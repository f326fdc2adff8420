// Stand-in for the Paper server API (not the real server): a lingering potion's cloud and its source.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class AreaEffectCloud extends Entity {
    private final ProjectileSource source;

    public AreaEffectCloud(Location location, ProjectileSource source) {
        super(UUID.randomUUID(), location);
        this.source = source;
    }

    /** Who threw the lingering potion; null for a cloud without a thrower. */
    public ProjectileSource getSource() { return source; }

    @Override
    public String getName() {
        return "Area Effect Cloud";
    }
}
