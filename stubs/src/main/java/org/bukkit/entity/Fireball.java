// Stand-in for the Paper server API (not the real server): a fireball and who shot it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Fireball extends Projectile {
    public Fireball(Location location, ProjectileSource shooter) {
        super(location, shooter);
    }
}
