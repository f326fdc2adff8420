// Stand-in for the Paper server API (not the real server): the particles the plug-in spawns.
package org.bukkit;

public enum Particle {
    DUST;

    /** Colour and size of a DUST particle. */
    public record DustOptions(Color color, float size) {
    }
}
