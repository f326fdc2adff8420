package com.fensafen.module.lifesteal;

import com.fensafen.FensaFenPlugin;
import com.fensafen.config.MessageService;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class LifestealService {

    /** Lowest max health a player's base attribute is ever set to (1 heart). */
    private static final double MIN_LIVING_MAX_HEALTH = 2.0;

    private final FensaFenPlugin plugin;
    private final MessageService messages;
    private final double heartGain;
    private final double heartLoss;
    private final double maxHealthCap;
    private final boolean eliminateAtZero;
    private final NamespacedKey recipeKey;
    private final NamespacedKey heartItemKey;

    public LifestealService(FensaFenPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.messages();
        FileConfiguration config = plugin.getConfig();
        // Health values are in half-hearts: 2.0 is one heart, and the default cap of 40.0 is
        // twenty hearts.
        this.heartGain = config.getDouble("lifesteal.heart-gain", 2.0);
        this.heartLoss = config.getDouble("lifesteal.heart-loss", 2.0);
        this.maxHealthCap = config.getDouble("lifesteal.max-health-cap", 40.0);
        this.eliminateAtZero = config.getBoolean("lifesteal.eliminate-at-zero", true);
        this.recipeKey = new NamespacedKey(plugin, "heart");
        this.heartItemKey = new NamespacedKey(plugin, "lifesteal_heart");
    }

    /**
     * The existing registration is removed first, so re-enabling does not collide with a recipe
     * already registered under the same key.
     */
    public void initialize() {
        // Purge any prior registration to defend against stale server-side recipe state.
        Bukkit.removeRecipe(recipeKey);

        // The result carries the PDC marker, so crafted Hearts pass isHeartItem().
        ShapedRecipe recipe = new ShapedRecipe(recipeKey, createHeartItem(1));
        // Eight gold blocks surrounding one nether star.
        recipe.shape("GGG", "GSG", "GGG");
        recipe.setIngredient('G', Material.GOLD_BLOCK);
        recipe.setIngredient('S', Material.NETHER_STAR);
        Bukkit.addRecipe(recipe);
    }

    public void shutdown() {
        Bukkit.removeRecipe(recipeKey);
    }

    /**
     * Processes the combat ledger after a player death.
     */
    public void handleKill(Player killer, Player victim) {
        // 1. Execute strict ledger update on the victim's base attribute.
        double victimMax = getMaxHealth(victim);
        // Example: a victim at 20.0 with the default loss of 2.0 drops to 18.0.
        double victimNew = victimMax - heartLoss;

        // With elimination off, a result at or below 0 takes the else branch and is floored at
        // 2.0, so the victim stays in play at one heart.
        if (eliminateAtZero && victimNew <= 0.0D) {
            // Elimination: set the victim to the minimum max health and move them to spectator.
            setMaxHealth(victim, MIN_LIVING_MAX_HEALTH);
            victim.setGameMode(GameMode.SPECTATOR);
            Bukkit.broadcast(messages.line("lifesteal.eliminated",
                    Map.of("player", victim.getName(), "killer", killer.getName())));
        } else {
            // Clamp to the hard floor so the attribute never goes negative, however large
            // the configured heart-loss is relative to the victim's current max.
            double newVictimMax = Math.max(MIN_LIVING_MAX_HEALTH, victimNew);
            setMaxHealth(victim, newVictimMax);
            victim.sendMessage(messages.get("lifesteal.heart-lost",
                    Map.of("killer", killer.getName())));
        }

        // 2. Execute strict ledger update on the killer's base attribute, enforcing the cap.
        double killerMax = getMaxHealth(killer);
        // The victim's loss above has already been applied, so at the cap hearts are removed from
        // the victim without being transferred.
        if (killerMax >= maxHealthCap) {
            killer.sendActionBar(messages.line("lifesteal.at-cap"));
            return;
        }
        // Example: a cap of 40.0 with a killer at 39.0 and a gain of 2.0 gives 40.0, not 41.0.
        double newKillerMax = Math.min(maxHealthCap, killerMax + heartGain);
        setMaxHealth(killer, newKillerMax);

        killer.sendActionBar(messages.line("lifesteal.heart-gained",
                Map.of("victim", victim.getName())));
        killer.playSound(killer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP,
                SoundCategory.PLAYERS, 0.7F, 1.2F);
    }

    /** {@code true} if the given item is the signature Lifesteal Heart. */
    public boolean isHeartItem(ItemStack item) {
        // Only the material and the PDC marker are checked. Renamed Hearts still count, while a
        // plain Heart of the Sea never does.
        if (item == null || item.getType() != Material.HEART_OF_THE_SEA || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer()
                .has(heartItemKey, PersistentDataType.BYTE);
    }

    /**
     * Consumes one Heart from the given hand and permanently raises the player's max
     * health by the configured gain, up to the cap.
     */
    public void consumeHeart(Player player, EquipmentSlot hand) {
        // The cap is checked before the item is taken, so a capped player keeps the Heart.
        double max = getMaxHealth(player);
        if (max >= maxHealthCap) {
            player.sendActionBar(messages.line("lifesteal.consume-at-cap"));
            return;
        }

        // Verify the Heart is still present in that hand, then strip exactly one from it.
        ItemStack inHand = hand == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();

        // Re-reads the hand, so nothing is consumed or granted if the Heart left that slot.
        if (!isHeartItem(inHand)) {
            return;
        }

        inHand.setAmount(inHand.getAmount() - 1);
        if (hand == EquipmentSlot.OFF_HAND) {
            player.getInventory().setItemInOffHand(inHand);
        } else {
            player.getInventory().setItemInMainHand(inHand);
        }

        // Example: max 36.0 with a gain of 2.0 and a cap of 40.0 gives 38.0. Health is raised only
        // after the new max is set, so it fits under the max.
        double newMax = Math.min(maxHealthCap, max + heartGain);
        setMaxHealth(player, newMax);
        // Heal by the gained amount (clamped to the new max).
        player.setHealth(Math.min(newMax, player.getHealth() + heartGain));

        player.sendActionBar(messages.line("lifesteal.consumed"));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP,
                SoundCategory.PLAYERS, 0.7F, 1.4F);
    }

    /** Builds a signature Lifesteal Heart item for the given quantity. */
    public ItemStack createHeartItem(int amount) {
        ItemStack item = new ItemStack(Material.HEART_OF_THE_SEA, amount);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(messages.parse("<red><bold>Heart</bold></red>")
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(messages.parse(
                        "<gray>Right-click to gain</gray> <red>1 Heart</red> <gray>of maximum health.</gray>")
                .decoration(TextDecoration.ITALIC, false)));
        // isHeartItem() tests only for the presence of this key; the byte's value is never read.
        meta.getPersistentDataContainer().set(heartItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * On join, verifies the max-health base value sits inside the allowed range and
     * forcibly corrects and logs any out-of-range value.
     */
    public void validateOnJoin(Player player) {
        AttributeInstance instance = player.getAttribute(Attribute.MAX_HEALTH);
        if (instance == null) {
            return;
        }
        double current = instance.getBaseValue();
        // NaN becomes 2.0, values above the cap become the cap, and values below 2.0 become 2.0.
        double clamped = clampMaxHealth(current);
        if (clamped != current) {
            instance.setBaseValue(clamped);
            // Current health is lowered to match a lowered max so it never exceeds it.
            if (player.getHealth() > clamped) {
                player.setHealth(clamped);
            }
            plugin.getLogger().warning("[Lifesteal] Corrected out-of-range max health for "
                    + player.getName() + ": " + current + " -> " + clamped
                    + " (cap " + maxHealthCap + "). Possible attribute manipulation.");
        }
    }

    /** Clamps a parsed max-health value into {@code [2.0, maxHealthCap]}. */
    private double clampMaxHealth(double value) {
        if (Double.isNaN(value)) {
            return MIN_LIVING_MAX_HEALTH; // Safely restore minimum healthy state
        }
        // Example with cap 40.0: 50.0 becomes 40.0 and 0.5 becomes 2.0.
        return Math.max(MIN_LIVING_MAX_HEALTH, Math.min(maxHealthCap, value));
    }

    private double getMaxHealth(Player player) {
        AttributeInstance instance = player.getAttribute(Attribute.MAX_HEALTH);
        // 20.0 is the default player max health when the attribute is absent.
        return instance == null ? 20.0D : instance.getBaseValue();
    }

    private void setMaxHealth(Player player, double value) {
        AttributeInstance instance = player.getAttribute(Attribute.MAX_HEALTH);
        if (instance != null) {
            // Every write goes through the clamp, so this method never stores a value outside
            // [2.0, maxHealthCap].
            instance.setBaseValue(clampMaxHealth(value));
        }
    }
}
