// Stand-in for the Paper server API (not the real server): the materials the plug-in and the
// host's console use.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, CHEST, TNT, WATER, LAVA, FIRE, CACTUS, MAGMA_BLOCK, GOLD_BLOCK,
    SOUL_FIRE, WOODEN_SWORD, GOLDEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_AXE, GOLDEN_AXE, STONE_AXE, IRON_AXE, DIAMOND_AXE, NETHERITE_AXE,
    BARRIER, PAPER, FEATHER, DIAMOND, GOLDEN_APPLE, NETHER_STAR, NETHERITE_INGOT, NETHERITE_SCRAP,
    HEART_OF_THE_SEA, ECHO_SHARD, BLAZE_POWDER, GLOWSTONE_DUST, SHIELD,
    BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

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
