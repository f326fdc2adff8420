// Stand-in for the Paper server API (not the real server): a banner's state, its base colour and layers.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.banner.Pattern;

public class Banner extends BlockState {
    private DyeColor baseColor = DyeColor.WHITE;
    private List<Pattern> patterns = new ArrayList<>();

    /** The state an item carries (a shield's face), not tied to a placed block. */
    public Banner(Material type) {
        super(null, type);
    }

    public DyeColor getBaseColor() { return baseColor; }
    public void setBaseColor(DyeColor color) { this.baseColor = color; }
    public List<Pattern> getPatterns() { return new ArrayList<>(patterns); }
    public void setPatterns(List<Pattern> patterns) { this.patterns = new ArrayList<>(patterns); }

    /** Writes the state to its block; an item's state has none, so nothing changes. */
    public boolean update() {
        return true;
    }

    public Banner copy() {
        Banner copy = new Banner(getType());
        copy.baseColor = baseColor;
        copy.patterns = new ArrayList<>(patterns);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Banner banner && banner.baseColor == baseColor && banner.patterns.equals(patterns);
    }

    @Override
    public int hashCode() {
        return baseColor.hashCode() * 31 + patterns.hashCode();
    }
}
