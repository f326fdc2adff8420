// Stand-in for the Paper server API (not the real server): an animal, a mob that can breed.
package org.bukkit.entity;

import org.bukkit.Location;

public abstract class Animals extends Mob {
    protected Animals(Location location) {
        super(location);
    }
}
