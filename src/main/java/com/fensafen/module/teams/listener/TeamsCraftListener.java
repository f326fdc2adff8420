/*
 * When enabled, stamps the crafting player's team banner onto a newly crafted shield by rewriting
 * the crafting result before it is taken. The shield's banner block state gets the banner's base
 * color, read from its material name, and its patterns. Shields that already carry a design,
 * non-player viewers and players without a team banner are left alone.
 */
package com.fensafen.module.teams.listener;

import com.fensafen.module.teams.TeamsService;

import java.util.Optional;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;

public final class TeamsCraftListener implements Listener {

    private final TeamsService teamsService;
    private final boolean enabled;

    public TeamsCraftListener(TeamsService teamsService, boolean enabled) {
        this.teamsService = teamsService;
        this.enabled = enabled;
    }

    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!enabled) return;

        ItemStack result = event.getInventory().getResult();
        if (result == null || result.getType() != Material.SHIELD) return;

        // A shield's meta exposes its design as a Banner block state; any other meta means the
        // item cannot hold a design.
        if (!(result.getItemMeta() instanceof BlockStateMeta shieldMeta)) return;
        if (!(shieldMeta.getBlockState() instanceof Banner shieldBanner)) return;

        if (shieldMeta.hasBlockState()) return; // shield already has a design

        HumanEntity viewer = event.getView().getPlayer();
        if (!(viewer instanceof Player player)) return;

        Optional<ItemStack> bannerOpt = teamsService.bannerFor(player.getUniqueId());
        if (bannerOpt.isEmpty() || !(bannerOpt.get().getItemMeta() instanceof BannerMeta bannerMeta)) return;

        // The state, the meta and the result are written back in this order because getItemMeta
        // hands out a copy; skipping a step would leave the crafted shield plain.
        shieldBanner.setBaseColor(baseColorOf(bannerOpt.get().getType()));
        shieldBanner.setPatterns(bannerMeta.getPatterns());
        shieldBanner.update();
        shieldMeta.setBlockState(shieldBanner);
        result.setItemMeta(shieldMeta);
        event.getInventory().setResult(result);
    }

    /**
     * Reads the dye from the part of the material name before _BANNER: RED_BANNER gives index 3
     * and RED, and LIGHT_BLUE_BANNER gives LIGHT_BLUE. A name without _BANNER (index -1), a name
     * starting with it (index 0), or a prefix that is not a DyeColor falls back to WHITE.
     */
    private DyeColor baseColorOf(Material bannerMaterial) {
        String name = bannerMaterial.name();
        int idx = name.indexOf("_BANNER");
        if (idx <= 0) return DyeColor.WHITE;
        try {
            return DyeColor.valueOf(name.substring(0, idx));
        } catch (IllegalArgumentException ignored) {
            return DyeColor.WHITE;
        }
    }
}
