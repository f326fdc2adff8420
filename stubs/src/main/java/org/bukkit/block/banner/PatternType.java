// Stand-in for the Paper server API (not the real server): some of the shapes a banner layer takes.
package org.bukkit.block.banner;

public enum PatternType {
    STRIPE_TOP, STRIPE_BOTTOM, CROSS, BORDER, SKULL, CREEPER, FLOWER
}
