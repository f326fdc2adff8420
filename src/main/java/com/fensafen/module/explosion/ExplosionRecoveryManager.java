/*
 * Records blocks destroyed by explosions and puts them back gradually. captureExplosion copies
 * each block's data into a queue ordered by y. A task that repeats every tick drains up to
 * blocksPerTick entries per tick, lowest first. applyBlock writes a block only where the spot is
 * still air. start must be called before any draining happens, and shutdown cancels the task and
 * writes every remaining entry at once.
 */
package com.fensafen.module.explosion;

import com.fensafen.FensaFenPlugin;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitTask;

public final class ExplosionRecoveryManager {

    private record PendingBlock(UUID worldId, int x, int y, int z, BlockData data) {
    }

    private final FensaFenPlugin plugin;
    private final ExplosionRecoveryConfig config;
    /**
     * The lowest y is polled first, so blocks lower down come back before the blocks above them.
     * Entries with equal y have no set order.
     */
    private final Queue<PendingBlock> restoreQueue = new PriorityQueue<>(Comparator.comparingInt(b -> b.y));
    private BukkitTask restoreTask;

    public ExplosionRecoveryManager(FensaFenPlugin plugin, ExplosionRecoveryConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void start() {
        // Starts after 1 tick and repeats every tick.
        restoreTask = Bukkit.getScheduler().runTaskTimer(plugin, this::drain, 1L, 1L);
    }

    public void shutdown() {
        if (restoreTask != null) {
            restoreTask.cancel();
            restoreTask = null;
        }
        // Queued blocks are written at once, without particles, so a shutdown does not lose them.
        for (PendingBlock pending : restoreQueue) {
            applyBlock(pending, false);
        }
        restoreQueue.clear();
    }

    public void captureExplosion(List<Block> blockList) {
        Iterator<Block> iterator = blockList.iterator();
        while (iterator.hasNext()) {
            Block block = iterator.next();

            // Removing a container from the explosion's list means the explosion leaves it
            // standing, contents included.
            if (isProtectedContainer(block)) {
                iterator.remove();
                continue;
            }

            Material type = block.getType();
            // Air, TNT and fire are left to the blast and never queued, so restoration cannot
            // bring back primed material or flames.
            if (type.isAir() || isTransient(type)) {
                continue;
            }

            restoreQueue.add(new PendingBlock(
                block.getWorld().getUID(),
                block.getX(),
                block.getY(),
                block.getZ(),
                block.getBlockData().clone()
            ));
        }
    }

    private void drain() {
        int restored = 0;
        // Example: with blocksPerTick 2 and 40 queued blocks, restoration takes 20 ticks, about
        // one second at 20 ticks per second.
        while (restored < config.blocksPerTick() && !restoreQueue.isEmpty()) {
            PendingBlock pending = restoreQueue.poll();
            applyBlock(pending, config.particles());
            restored++;
        }
    }

    private void applyBlock(PendingBlock pending, boolean withParticles) {
        World world = Bukkit.getWorld(pending.worldId);
        // If the world is no longer loaded, the entry is dropped.
        if (world == null) {
            return;
        }

        Block block = world.getBlockAt(pending.x, pending.y, pending.z);
        // A block placed at that spot in the meantime is kept, and the saved entry is discarded.
        if (!block.getType().isAir()) {
            return;
        }

        // The second argument false skips physics updates, so neighbours do not react as each
        // block is placed.
        block.setBlockData(pending.data, false);

        if (withParticles) {
            Location centre = block.getLocation().add(0.5, 0.5, 0.5);
            world.spawnParticle(Particle.DUST, centre, 6, 0.25, 0.25, 0.25,
                new Particle.DustOptions(Color.fromRGB(120, 200, 255), 1.0F));
        }
    }

    private boolean isProtectedContainer(Block block) {
        // Any block whose state holds an inventory, such as a chest, counts as protected.
        return block.getState() instanceof InventoryHolder;
    }

    private boolean isTransient(Material type) {
        return switch (type) {
            case TNT, FIRE, SOUL_FIRE -> true;
            default -> false;
        };
    }
}
