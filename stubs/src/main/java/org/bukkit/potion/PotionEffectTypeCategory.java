// Stand-in for the Paper server API (not the real server).
package org.bukkit.potion;

public enum PotionEffectTypeCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
