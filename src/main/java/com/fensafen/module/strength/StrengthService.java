/*
 * Implements a craftable item that permanently raises a player's attack damage. The running total
 * is stored as a double in the player's persistent data container. It is mirrored onto the
 * ATTACK_DAMAGE attribute as a transient modifier, so it must be reapplied on initialize and on
 * every join. consumeCore reads the stored total, takes one tagged item from the chosen hand,
 * raises and clamps the total, then updates storage and the attribute together. Shutdown removes
 * the recipe and the modifier from online players but leaves the stored totals in place.
 */
package com.fensafen.module.strength;

import com.fensafen.FensaFenPlugin;
import com.fensafen.config.MessageService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Crafts the Strength Core: consuming one in-hand permanently raises the player's
 * attack damage by {@code damagePerCore}, up to {@code maxExtraDamage} total. The
 * bonus persists in the player's PDC and is re-applied as a transient attack-damage
 * modifier on join.
 */
public final class StrengthService {
    private final FensaFenPlugin plugin;
    private final MessageService messages;
    /**
     * Both values are read once, at construction, so config changes take effect only in a new
     * service.
     */
    private final double damagePerCore;
    private final double maxExtraDamage;

    private final NamespacedKey recipeKey;
    private final NamespacedKey coreItemKey;
    /**
     * The stored totals live under this key. Renaming it would make every existing bonus read back
     * as 0.0.
     */
    private final NamespacedKey bonusStoreKey;
    private final NamespacedKey modifierKey;

    public StrengthService(FensaFenPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.messages();
        FileConfiguration config = plugin.getConfig();
        this.damagePerCore = config.getDouble("strength.damage-per-core", 0.5D);
        this.maxExtraDamage = config.getDouble("strength.max-extra-damage", 5.0D);
        this.recipeKey = new NamespacedKey(plugin, "strength_core");
        this.coreItemKey = new NamespacedKey(plugin, "strength_core_item");
        this.bonusStoreKey = new NamespacedKey(plugin, "strength_bonus");
        this.modifierKey = new NamespacedKey(plugin, "strength_attack_bonus");
    }

    public void initialize() {
        // Removing first keeps a repeated enable from clashing with a recipe already registered
        // under the same key.
        Bukkit.removeRecipe(recipeKey);
        // The result comes from createCoreItem, so crafted cores carry the tag that isCoreItem
        // checks.
        ShapedRecipe recipe = new ShapedRecipe(recipeKey, createCoreItem(1));
        // B = blaze powder, D = diamond, N = netherite ingot
        recipe.shape("BDB", "DND", "BDB");
        recipe.setIngredient('B', Material.BLAZE_POWDER);
        recipe.setIngredient('D', Material.DIAMOND);
        recipe.setIngredient('N', Material.NETHERITE_INGOT);
        Bukkit.addRecipe(recipe);

        // Players who are already online when the module enables fire no join, so their stored
        // bonus is applied here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            applyBonus(player, getStoredBonus(player));
        }
    }

    public void shutdown() {
        // Removing only the modifier keeps the stored total, which the next initialize or join
        // reapplies.
        Bukkit.removeRecipe(recipeKey);
        for (Player player : Bukkit.getOnlinePlayers()) {
            removeModifier(player);
        }
    }

    public void handleJoin(Player player) {
        applyBonus(player, getStoredBonus(player));
    }

    public boolean isCoreItem(ItemStack item) {
        // Both the material and the tag are required, so plain netherite scrap never counts as a
        // core.
        if (item == null || item.getType() != Material.NETHERITE_SCRAP || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(coreItemKey, PersistentDataType.BYTE);
    }

    /** Consumes one core from the chosen hand and adds the permanent damage bonus. */
    public void consumeCore(Player player, EquipmentSlot hand) {
        double bonus = getStoredBonus(player);
        // The cap is checked before the item is touched, so a capped player keeps the core.
        if (bonus >= maxExtraDamage) {
            player.sendActionBar(messages.line("strength.at-cap"));
            return;
        }
        // Any slot other than OFF_HAND is treated as the main hand.
        ItemStack inHand = hand == EquipmentSlot.OFF_HAND ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        if (!isCoreItem(inHand)) return;
        // The shrunken stack is written back to the hand it was taken from.
        inHand.setAmount(inHand.getAmount() - 1);
        if (hand == EquipmentSlot.OFF_HAND) player.getInventory().setItemInOffHand(inHand);
        else player.getInventory().setItemInMainHand(inHand);

        // The clamp can shrink the last gain. For example, with a stored 4.8, a per-core value of
        // 0.5 and a cap of 5.0, the new total is 5.0 and the message reports +0.2.
        double newBonus = Math.min(maxExtraDamage, bonus + damagePerCore);
        setStoredBonus(player, newBonus);
        applyBonus(player, newBonus);
        player.sendActionBar(messages.line("strength.consumed", Map.of("amount", format(newBonus - bonus), "total", format(newBonus))));
        player.playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, SoundCategory.PLAYERS, 0.6f, 1.4f);
    }

    public ItemStack createCoreItem(int amount) {
        ItemStack item = new ItemStack(Material.NETHERITE_SCRAP, amount);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(messages.parse("<dark_red><bold>Strength Core</bold></dark_red>").decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                messages.parse("<gray>Right-click to permanently gain</gray> <red>+" + format(damagePerCore) + " Attack Damage</red><gray>.</gray>").decoration(TextDecoration.ITALIC, false),
                messages.parse("<dark_gray>Capped at +" + format(maxExtraDamage) + " total.</dark_gray>").decoration(TextDecoration.ITALIC, false)
        ));
        // The byte value is only a marker; isCoreItem tests for the key's presence, not its value.
        meta.getPersistentDataContainer().set(coreItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    private void applyBonus(Player player, double bonus) {
        AttributeInstance instance = player.getAttribute(Attribute.ATTACK_DAMAGE);
        if (instance == null) return;
        // Removing before adding means repeated calls replace the modifier rather than adding a
        // second one under the same key.
        if (instance.getModifier(modifierKey) != null) instance.removeModifier(modifierKey);
        // A stored total of zero or less leaves no modifier at all.
        if (bonus > 0) {
            instance.addTransientModifier(new AttributeModifier(modifierKey, bonus, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
        }
    }

    private void removeModifier(Player player) {
        AttributeInstance instance = player.getAttribute(Attribute.ATTACK_DAMAGE);
        if (instance != null && instance.getModifier(modifierKey) != null) instance.removeModifier(modifierKey);
    }

    private double getStoredBonus(Player player) {
        // A player with nothing stored reads 0.0, so no modifier is applied for them.
        return player.getPersistentDataContainer().getOrDefault(bonusStoreKey, PersistentDataType.DOUBLE, 0.0D);
    }

    private void setStoredBonus(Player player, double value) {
        player.getPersistentDataContainer().set(bonusStoreKey, PersistentDataType.DOUBLE, value);
    }

    private String format(double value) {
        // Formats to one decimal using the ROOT locale, so the separator is always '.'. For
        // example, 0.25 formats as "0.3" and 5 as "5.0".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
