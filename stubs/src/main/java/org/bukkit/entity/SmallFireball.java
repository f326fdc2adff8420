// Stand-in for the Paper server API (not the real server): a small fireball, as a blaze shoots.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class SmallFireball extends Fireball {
    public SmallFireball(Location location, ProjectileSource shooter) {
        super(location, shooter);
    }
}
