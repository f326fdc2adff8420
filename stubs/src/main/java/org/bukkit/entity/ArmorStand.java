// Stand-in for the Paper server API (not the real server): an armour stand.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Location location) {
        super(UUID.randomUUID(), location);
    }

    @Override
    public String getName() {
        return "Armor Stand";
    }
}
