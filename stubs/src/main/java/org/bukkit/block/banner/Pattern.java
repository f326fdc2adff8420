// Stand-in for the Paper server API (not the real server): one layer of a banner, a shape in a colour.
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

public record Pattern(DyeColor color, PatternType pattern) {
    public DyeColor getColor() { return color; }
    public PatternType getPattern() { return pattern; }
}
