// Stand-in for the Paper server API (not the real server): a banner item's layers.
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;

/**
 * Unlike the public BannerMeta, this stub has no setPatterns, addPattern or removePattern, so its
 * patterns are set only by read or clone.
 */
public class BannerMeta extends ItemMeta {
    private List<Pattern> patterns = new ArrayList<>();

    public List<Pattern> getPatterns() { return new ArrayList<>(patterns); }

    @Override
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        writePatterns(out, patterns);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        super.read(in);
        patterns = readPatterns(in);
    }

    static void writePatterns(DataOutputStream out, List<Pattern> patterns) throws IOException {
        out.writeInt(patterns.size());
        for (Pattern pattern : patterns) {
            out.writeUTF(pattern.getColor().name());
            out.writeUTF(pattern.getPattern().name());
        }
    }

    static List<Pattern> readPatterns(DataInputStream in) throws IOException {
        List<Pattern> patterns = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            patterns.add(new Pattern(DyeColor.valueOf(in.readUTF()), PatternType.valueOf(in.readUTF())));
        }
        return patterns;
    }

    @Override
    public BannerMeta clone() {
        BannerMeta copy = (BannerMeta) super.clone();
        copy.patterns = new ArrayList<>(patterns);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof BannerMeta meta && meta.patterns.equals(patterns);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + patterns.hashCode();
    }
}
