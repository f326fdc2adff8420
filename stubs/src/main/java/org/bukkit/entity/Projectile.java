// Stand-in for the Paper server API (not the real server): a projectile and who shot it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private ProjectileSource shooter;

    public Projectile(Location location, ProjectileSource shooter) {
        super(UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() { return shooter; }
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
