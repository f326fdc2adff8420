// Stand-in for the Paper server API (not the real server): the potion effects the plug-in and the
// host's console use, each with its category.
package org.bukkit.potion;

public enum PotionEffectType {
    REGENERATION(PotionEffectTypeCategory.BENEFICIAL), SLOW_FALLING(PotionEffectTypeCategory.BENEFICIAL),
    POISON(PotionEffectTypeCategory.HARMFUL), BLINDNESS(PotionEffectTypeCategory.HARMFUL),
    RESISTANCE(PotionEffectTypeCategory.BENEFICIAL);

    private final PotionEffectTypeCategory category;

    PotionEffectType(PotionEffectTypeCategory category) {
        this.category = category;
    }

    public PotionEffectTypeCategory getCategory() {
        return category;
    }
}
