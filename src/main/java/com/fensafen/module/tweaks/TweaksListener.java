package com.fensafen.module.tweaks;

import com.fensafen.FensaFenPlugin;
import com.fensafen.cache.CacheRegistry;
import com.fensafen.cache.ManagedCache;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.util.Vector;

/**
 * Implements the three small quality-of-life tweaks bundled under the "tweaks" module:
 *
 * <ol>
 *     <li>Piston-driven TNT duplication (simulated).</li>
 *     <li>Anvil repair-cost cap removal.</li>
 *     <li>Attribute swapping on hotbar switch (base damage of the previous item A combined
 *         with the sharpness bonus of the current item B).</li>
 * </ol>
 */
public final class TweaksListener implements Listener {

    /** Repair cost the anvil is clamped to when {@code remove-anvil-cost-limit} is enabled. */
    private static final int VANILLA_ANVIL_LIMIT = 39;

    /** Velocity multiplier for the spawned primed TNT, launched in the direction of travel. */
    private static final double TNT_LAUNCH_SPEED = 0.4;

    private final FensaFenPlugin plugin;
    private final CacheRegistry cacheRegistry;
    /**
     * Volatile because reload replaces the whole cache, and handlers read this field fresh on
     * every event.
     */
    private volatile ManagedCache<UUID, SwapRecord> lastSwap;
    /**
     * Always between 1 ms and the cache expiry, so a record never outlives its window while still
     * cached.
     */
    private volatile long swapWindowMillis;

    /** Small value object: snapshot of the "held tool" state at swap time. */
    private record SwapRecord(long timestamp, boolean hasWeapon, double baseDamageA) {}

    public TweaksListener(FensaFenPlugin plugin) {
        this.plugin = plugin;
        this.cacheRegistry = plugin.cacheRegistry();
        configureSwapState();
    }

    private void configureSwapState() {
        // Unregister and empty the old cache before building a new one, so a reload drops every
        // pending swap record.
        var previous = lastSwap;
        if (previous != null) {
            cacheRegistry.unregister(previous);
            previous.invalidateAll();
        }
        // Expiry has a 50 ms floor. The window is clamped into [1, expiry]: with expiry 500, a
        // window of 100 stays 100, 1000 becomes 500, and 0 becomes 1.
        long expiryMillis = Math.max(50L,
                plugin.getConfig().getLong("tweaks.attribute-swap-cache-expiry-millis", 500L));
        swapWindowMillis = Math.max(1L, Math.min(expiryMillis,
                plugin.getConfig().getLong("tweaks.attribute-swap-window-millis", 100L)));
        lastSwap = ManagedCache.<UUID, SwapRecord>builder("tweaks.attribute-swap")
                .expireAfterWrite(Duration.ofMillis(expiryMillis))
                .maximumSize(Bukkit.getMaxPlayers())
                .playerKeyed()
                .build();
        cacheRegistry.register(lastSwap);
    }

    public void reload() {
        configureSwapState();
    }

    public void close() {
        cacheRegistry.unregister(lastSwap);
        lastSwap.invalidateAll();
    }

    /**
     * Simulated piston-driven TNT duplication.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!plugin.getConfig().getBoolean("tweaks.enable-tnt-duping", true)) return;
        simulateDupe(event.getBlocks(), event.getDirection(), event::setCancelled);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (!plugin.getConfig().getBoolean("tweaks.enable-tnt-duping", true)) return;
        // Retract passes the opposite of the event's direction, so the spawn offset and the launch
        // velocity use that reversed face.
        simulateDupe(event.getBlocks(), event.getDirection().getOppositeFace(), event::setCancelled);
    }

    /**
     * When a piston pushes a TNT block, the classic glitch supplies a "ghost" TNT-entity that
     * is launched in the direction of travel. The original block also survives, so a single
     * push-pull cycle produces more TNT in the world than when it was pushed.
     */
    private void simulateDupe(List<Block> moved,
                              BlockFace travel,
                              Consumer<Boolean> cancel) {
        // The whole piston move is cancelled once any moved block is TNT, so non-TNT blocks in the
        // same push also stay put.
        boolean duped = false;
        for (Block block : moved) {
            if (block.getType() != Material.TNT) continue;
            launchPrimedTnt(block, travel);
            duped = true;
        }
        if (duped) cancel.accept(true); // cancel the mundane block move; we replaced it.
    }

    private void launchPrimedTnt(Block tntBlock, BlockFace travel) {
        World world = tntBlock.getWorld();
        // Spawns in the block one step along the travel direction, offset 0.5 on x and z to centre
        // it; y stays at the block's bottom edge.
        Location spawn = tntBlock.getRelative(travel).getLocation().add(0.5, 0, 0.5);
        TNTPrimed primed = world.spawn(spawn, TNTPrimed.class);
        // The unit face offset times 0.4 gives a speed of 0.4 along a single axis.
        primed.setVelocity(
                new Vector(travel.getModX(), travel.getModY(), travel.getModZ())
                        .multiply(TNT_LAUNCH_SPEED));
    }

    // ---------------------------------------------------------------------------------------
    // Anvil tweaks
    // ---------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!plugin.getConfig().getBoolean("tweaks.remove-anvil-cost-limit", true)) return;
        // No result means nothing can be taken from the anvil, so the cost is left alone.
        ItemStack result = event.getResult();
        if (result == null) return;

        AnvilView anvil = event.getView();
        // The limit is lifted first so a high cost is not rejected, then any cost above 39 is
        // lowered to 39. A result never costs more than 39 levels.
        anvil.setMaximumRepairCost(Integer.MAX_VALUE);
        if (anvil.getRepairCost() > VANILLA_ANVIL_LIMIT) {
            anvil.setRepairCost(VANILLA_ANVIL_LIMIT);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Attribute swapping
    // ---------------------------------------------------------------------------------------

    /**
     * Records the previously held item's state when the player switches hotbar slots. When the
     * player hits an entity shortly afterwards, the damage uses the base damage of that item
     * (slot A) and the sharpness bonus of the item now in hand (slot B).
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onItemHeld(PlayerItemHeldEvent event) {
        // Runs at MONITOR without ignoreCancelled, so a swap is recorded even when another handler
        // cancels the slot change.
        if (!plugin.getConfig().getBoolean("tweaks.enable-attribute-swapping", true)) return;
        ItemStack slotA = event.getPlayer().getInventory().getItem(event.getPreviousSlot());
        // Any item counts here, not just swords and axes; unlisted materials give a base of 1.
        boolean hasWeapon = slotA != null;
        double baseA = hasWeapon ? baseAttackDamage(slotA) : 0D;
        lastSwap.put(event.getPlayer().getUniqueId(),
                new SwapRecord(System.currentTimeMillis(), hasWeapon, baseA));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMeleeDamage(EntityDamageByEntityEvent event) {
        if (!plugin.getConfig().getBoolean("tweaks.enable-attribute-swapping", true)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (!(event.getDamager() instanceof Player attacker)) return;

        // A missing record, or a previous slot that was empty, leaves vanilla damage untouched.
        SwapRecord record = lastSwap.getIfPresent(attacker.getUniqueId());
        if (record == null || !record.hasWeapon) return;
        // The cache may still hold an older record, so the window is checked separately here.
        if (System.currentTimeMillis() - record.timestamp > swapWindowMillis) return;

        ItemStack slotB = attacker.getInventory().getItemInMainHand();
        double charge = attacker.getCooledAttackStrength(0.5F);
        // The base scales by 0.2 + 0.8·c² and the bonus by c. At full charge, base 7 with
        // Sharpness III gives 7 + 2.0 = 9.0. At c = 0.5 it gives 7·0.4 + 2.0·0.5 = 3.8.
        double baseDamageA = record.baseDamageA * (0.2D + 0.8D * charge * charge);
        double bonusB = sharpnessBonus(slotB) * charge;

        event.setDamage(baseDamageA + bonusB);
        // Burn the session so a missed click doesn't apply twice.
        lastSwap.invalidate(attacker.getUniqueId());
    }

    private static double baseAttackDamage(ItemStack stack) {
        // Also the damage of an empty hand or any unlisted material.
        if (stack == null) return 1D;
        return switch (stack.getType()) {
            case WOODEN_SWORD, GOLDEN_SWORD -> 4D;
            case STONE_SWORD -> 5D;
            case IRON_SWORD -> 6D;
            case DIAMOND_SWORD -> 7D;
            case NETHERITE_SWORD -> 8D;
            case WOODEN_AXE, GOLDEN_AXE -> 7D;
            case STONE_AXE, IRON_AXE, DIAMOND_AXE -> 9D;
            case NETHERITE_AXE -> 10D;
            default -> 1D;
        };
    }

    private static double sharpnessBonus(ItemStack stack) {
        if (stack == null) return 0D;
        int level = stack.getEnchantmentLevel(Enchantment.SHARPNESS);
        // Level 1 gives 1.0, level 3 gives 2.0, level 5 gives 3.0; level 0 or below gives nothing.
        return level <= 0 ? 0D : 0.5D * level + 0.5D;
    }
}
