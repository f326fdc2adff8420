// Stand-in for the Paper server API (not the real server).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {
    protected HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }
}
