// Stand-in for the Paper server API (not the real server): a thrown splash potion and its effects.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public class ThrownPotion extends Projectile {
    private final List<PotionEffect> effects;

    public ThrownPotion(Location location, ProjectileSource shooter, List<PotionEffect> effects) {
        super(location, shooter);
        this.effects = List.copyOf(effects);
    }

}
