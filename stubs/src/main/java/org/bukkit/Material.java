// Stand-in for the Paper server API (not the real server): the materials the plug-in and the
// host's console use.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, TNT, CHEST;

    public boolean isAir() {
        return this == AIR;
    }
}
