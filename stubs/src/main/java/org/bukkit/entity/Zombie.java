// Stand-in for the Paper server API (not the real server): a zombie.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Mob {
    public Zombie(Location location) {
        super(location);
    }

    @Override
    public String getName() {
        return "Zombie";
    }
}
