// Stand-in for the Paper server API (not the real server): a cow.
package org.bukkit.entity;

import org.bukkit.Location;

public class Cow extends Animals {
    public Cow(Location location) {
        super(location);
    }

    @Override
    public String getName() {
        return "Cow";
    }
}
