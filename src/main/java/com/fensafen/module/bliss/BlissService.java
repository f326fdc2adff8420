/*
 * The constructor reads the tuning values from config once. initialize registers a shaped recipe
 * whose result comes from createTalisman, and shutdown removes it again. tick, scheduled every
 * intervalTicks, checks each online player with hasTalisman, which calls isTalisman. For each
 * carrier, it strips harmful effects and then reapplies regeneration and slow falling.
 */
package com.fensafen.module.bliss;

import com.fensafen.FensaFenPlugin;
import com.fensafen.config.MessageService;

import java.util.List;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionEffectTypeCategory;

/**
 * Bliss Talisman mechanic. While a carrier holds an echo shard, flagged
 * with a {@link PersistentDataType#BYTE} marker, in the off hand or
 * anywhere in the main inventory, periodic boons are applied and harmful
 * status effects are neutralized. All fine-tuning values live in
 * {@code config.yml} under {@code bliss}.
 */
public final class BlissService {

    private final FensaFenPlugin plugin;
    private final MessageService messages;

    private final long intervalTicks;
    private final int regenAmplifier;
    private final int slowFallAmplifier;
    private final int effectDurationTicks;

    private final NamespacedKey recipeKey;
    private final NamespacedKey talismanItemKey;

    public BlissService(FensaFenPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.messages();
        FileConfiguration config = plugin.getConfig();
        // The interval is clamped to at least 1 tick and both amplifiers to at least 0, so a bad
        // config cannot produce a zero period or negative levels.
        this.intervalTicks = Math.max(1L, config.getLong("bliss.interval-ticks", 40L));
        this.regenAmplifier = Math.max(0, config.getInt("bliss.regen-amplifier", 0));
        this.slowFallAmplifier = Math.max(0, config.getInt("bliss.slow-fall-amplifier", 0));
        // Each effect is given 60 ticks more than the gap between ticks, so it outlasts that gap.
        // With the default interval of 40, effects last 100 ticks and are refreshed every 40.
        this.effectDurationTicks = (int) intervalTicks + 60;
        this.recipeKey = new NamespacedKey(plugin, "bliss_talisman");
        this.talismanItemKey = new NamespacedKey(plugin, "bliss_talisman_item");
    }

    public long intervalTicks() {
        return intervalTicks;
    }

    public void initialize() {
        // Removing first means a repeated initialize, for example after a re-enable, does not
        // collide with a recipe already registered under the same key.
        Bukkit.removeRecipe(recipeKey);
        // The result carries the marker, so crafted talismans pass isTalisman.
        ShapedRecipe recipe = new ShapedRecipe(recipeKey, createTalisman(1));
        // Feathers sit at the four corners, glowstone dust on the four edges, and the golden apple
        // in the centre.
        recipe.shape("FGF", "GAG", "FGF");
        recipe.setIngredient('F', Material.FEATHER);
        recipe.setIngredient('G', Material.GLOWSTONE_DUST);
        recipe.setIngredient('A', Material.GOLDEN_APPLE);
        Bukkit.addRecipe(recipe);
    }

    public void shutdown() {
        Bukkit.removeRecipe(recipeKey);
    }

    public void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!hasTalisman(player)) {
                continue;
            }
            // Harmful effects are cleared on every tick, so new debuffs last at most one interval
            // while the talisman is carried.
            clearHarmfulEffects(player);
            // The flags mean ambient, no particles and a visible icon. The same values are passed
            // for slow falling below.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,
                effectDurationTicks, regenAmplifier, true, false, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING,
                effectDurationTicks, slowFallAmplifier, true, false, true));
        }
    }

    private void clearHarmfulEffects(Player player) {
        // Iterates over a copy so that removing effects cannot change the collection being
        // iterated.
        for (PotionEffect effect : List.copyOf(player.getActivePotionEffects())) {
            if (effect.getType().getCategory() == PotionEffectTypeCategory.HARMFUL) {
                player.removePotionEffect(effect.getType());
            }
        }
    }

    /**
     * Checks the off hand first and then the storage contents, meaning the main inventory
     * including the hotbar, and returns at the first match.
     */
    public boolean hasTalisman(Player player) {
        if (isTalisman(player.getInventory().getItemInOffHand())) {
            return true;
        }
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (isTalisman(item)) {
                return true;
            }
        }
        return false;
    }

    public boolean isTalisman(ItemStack item) {
        // Null, other item types and stacks without meta are rejected before any meta is fetched.
        if (item == null || item.getType() != Material.ECHO_SHARD || !item.hasItemMeta()) {
            return false;
        }
        // Only the presence of the byte marker is checked, so a renamed stack or one with changed
        // lore still counts.
        return item.getItemMeta().getPersistentDataContainer().has(talismanItemKey, PersistentDataType.BYTE);
    }

    public ItemStack createTalisman(int amount) {
        ItemStack item = new ItemStack(Material.ECHO_SHARD, amount);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(messages.parse("<light_purple><bold>Bliss Talisman</bold></light_purple>")
            .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
            messages.parse("<gray>Carry it to be cleansed of harm and</gray>")
                .decoration(TextDecoration.ITALIC, false),
            messages.parse("<gray>blessed with</gray> <light_purple>Regeneration</light_purple> <gray>and</gray> <aqua>Slow Falling</aqua><gray>.</gray>")
                .decoration(TextDecoration.ITALIC, false)));
        // The stored value 1 is arbitrary, because isTalisman tests only that the key exists with
        // the BYTE type.
        meta.getPersistentDataContainer().set(talismanItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }
}
