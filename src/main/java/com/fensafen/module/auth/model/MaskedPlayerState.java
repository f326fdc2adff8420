package com.fensafen.module.auth.model;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Snapshot of a player's location, inventory, off-hand item and experience.
 */
public record MaskedPlayerState(
        Location realLocation,
        ItemStack[] contents,
        ItemStack[] armor,
        ItemStack offHand,
        float exp,
        int level
) {
    /**
     * Array clones are shallow, so the snapshot has its own arrays but shares the ItemStack
     * elements in them.
     */
    public static MaskedPlayerState capture(Player player) {
        ItemStack[] contents = player.getInventory().getContents().clone();
        ItemStack[] armor = player.getInventory().getArmorContents().clone();
        ItemStack offHand = player.getInventory().getItemInOffHand() == null ? null : player.getInventory().getItemInOffHand().clone();
        return new MaskedPlayerState(
                player.getLocation().clone(),
                contents,
                armor,
                offHand,
                player.getExp(),
                player.getLevel()
        );
    }

    /**
     * Keeps location and experience but empties every slot; null arrays fall back to 41 content
     * and 4 armor slots.
     */
    public static MaskedPlayerState emptyInventory(MaskedPlayerState source) {
        return new MaskedPlayerState(
                source.realLocation(),
                new ItemStack[source.contents() == null ? 41 : source.contents().length],
                new ItemStack[source.armor() == null ? 4 : source.armor().length],
                null,
                source.exp(),
                source.level()
        );
    }

    /**
     * Only the location is cloned; the inventory arrays and off-hand item are shared with source.
     */
    public static MaskedPlayerState withLocation(MaskedPlayerState source, Location location) {
        return new MaskedPlayerState(location.clone(), source.contents(), source.armor(), source.offHand(), source.exp(), source.level());
    }
}
