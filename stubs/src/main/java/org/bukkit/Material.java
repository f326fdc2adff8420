// Stand-in for the Paper server API (not the real server): the materials the plug-in and the
// host's console use.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, CHEST, TNT, WATER, LAVA, FIRE, CACTUS, MAGMA_BLOCK, GOLD_BLOCK,
    SOUL_FIRE, WOODEN_SWORD, GOLDEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_AXE, GOLDEN_AXE, STONE_AXE, IRON_AXE, DIAMOND_AXE, NETHERITE_AXE,
    BARRIER, PAPER, FEATHER, DIAMOND, GOLDEN_APPLE, NETHER_STAR, NETHERITE_INGOT, NETHERITE_SCRAP,
    HEART_OF_THE_SEA, ECHO_SHARD, BLAZE_POWDER, GLOWSTONE_DUST, SHIELD,
    BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    ENDER_PEARL, CHORUS_FRUIT, OAK_PLANKS, IRON_INGOT, WHITE_BANNER, RED_BANNER, BLUE_BANNER;

    /** The material of that name, ignoring case and a "minecraft:" prefix; null when none. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(java.util.Locale.ROOT).replace(' ', '_');
        key = key.startsWith("MINECRAFT:") ? key.substring(10) : key;
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Food a player eats. */
    public boolean isEdible() {
        return this == GOLDEN_APPLE || this == CHORUS_FRUIT;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** A block that players stand on: not air, a fluid, fire or an item. */
    public boolean isSolid() {
        return switch (this) {
            case STONE, DIRT, GRASS_BLOCK, CHEST, TNT, CACTUS, MAGMA_BLOCK, GOLD_BLOCK, BARRIER,
                    BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE -> true;
            default -> false;
        };
    }
}
