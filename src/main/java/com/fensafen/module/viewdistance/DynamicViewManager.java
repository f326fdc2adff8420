package com.fensafen.module.viewdistance;

import com.fensafen.FensaFenPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds per-player and per-world state for the dynamic view manager and exposes the hot
 * paths that the listener calls. Lifecycle hooks are invoked by {@link DynamicViewModule}.
 */
public final class DynamicViewManager {

    private final FensaFenPlugin plugin;

    /**
     * Between the strained and healthy thresholds neither branch runs, and simulation distances
     * hold where they are.
     */
    private final double lowTps;
    private final double okTps;
    private final double highMspt;
    private final double okMspt;
    private final int minSimulation;
    private final double moveSpeedThreshold;
    private final int throttleView;
    private final int throttleSimulation;

    // Simulation distance per world captured at start, or before a later world is first lowered;
    // worlds missing here use their current value as baseline.
    private final Map<String, Integer> baselineSimByWorld = new ConcurrentHashMap<>();
    private final Map<UUID, Throttle> throttled = new ConcurrentHashMap<>();

    private BukkitTask monitorTask;

    public DynamicViewManager(FensaFenPlugin plugin) {
        this.plugin = plugin;
        this.lowTps = plugin.getConfig().getDouble("view-distance.low-tps", 18.0D);
        this.okTps = plugin.getConfig().getDouble("view-distance.ok-tps", 19.5D);
        this.highMspt = plugin.getConfig().getDouble("view-distance.high-mspt", 45.0D);
        this.okMspt = plugin.getConfig().getDouble("view-distance.ok-mspt", 40.0D);
        // Both simulation floors and the throttled view distance are forced to at least 2,
        // whatever the config says.
        this.minSimulation = Math.max(2, plugin.getConfig().getInt("view-distance.min-simulation-distance", 3));
        this.moveSpeedThreshold = plugin.getConfig().getDouble("view-distance.move-speed-threshold", 0.7D);
        this.throttleView = Math.max(2, plugin.getConfig().getInt("view-distance.throttle-view-distance", 4));
        this.throttleSimulation = Math.max(2, plugin.getConfig().getInt("view-distance.throttle-simulation-distance", 3));
    }

    public void start() {
        for (World world : Bukkit.getWorlds()) {
            // The baselines are the upper bound for recovery and the values written back on
            // shutdown.
            baselineSimByWorld.put(world.getName(), world.getSimulationDistance());
        }
        // Starts after 20 ticks and repeats every 20 ticks, about once a second at full speed.
        monitorTask = Bukkit.getScheduler().runTaskTimer(plugin, this::monitor, 20L, 20L);
    }

    public void shutdown() {
        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }
        for (Map.Entry<String, Integer> entry : baselineSimByWorld.entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            if (world != null) world.setSimulationDistance(entry.getValue());
        }
        // Iterates over a copy because restore removes entries from the map.
        for (UUID uuid : Map.copyOf(throttled).keySet()) {
            restore(uuid);
        }
        throttled.clear();
    }

    /** Runs once a second. */
    private void monitor() {
        double tps = Bukkit.getTPS()[0];
        double mspt = Bukkit.getServer().getAverageTickTime();

        boolean strained = tps < lowTps || mspt > highMspt;
        boolean healthy = tps >= okTps && mspt <= okMspt;

        if (strained) {
            // Only touch a world if its sim-dist is above the floor.
            for (World world : Bukkit.getWorlds()) {
                int cur = world.getSimulationDistance();
                // Each strained pass lowers a world by at most 1 and never below the floor. A
                // world already at or below the floor stays as it is.
                if (cur > minSimulation) {
                    baselineSimByWorld.putIfAbsent(world.getName(), cur);
                    world.setSimulationDistance(cur - 1);
                }
            }
        } else if (healthy) {
            for (World world : Bukkit.getWorlds()) {
                // A world with no baseline, one loaded after start and never lowered, uses its
                // current value, so it is never raised.
                int baseline = baselineSimByWorld.getOrDefault(world.getName(), world.getSimulationDistance());
                int cur = world.getSimulationDistance();
                if (cur < baseline) {
                    world.setSimulationDistance(cur + 1);
                }
            }
        }

        // Periodically inspect throttled players: if they are no longer fast (and grace has
        // expired) restore their view distance.
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Throttle> entry : throttled.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) {
                // The concurrent map tolerates removal during iteration. An offline player's saved
                // distances are dropped rather than restored.
                throttled.remove(entry.getKey());
                continue;
            }
            // Gliding players stay throttled; others are restored 2 s after their last fast
            // movement.
            if (!player.isGliding() && now - entry.getValue().lastFastMillis > 2_000L) {
                restore(entry.getKey());
            }
        }
    }

    /** Throttles view and simulation distance of fast-moving players. */
    public void onMovement(Player player, double horizontalSpeed) {
        boolean fast = player.isGliding() || horizontalSpeed > moveSpeedThreshold;
        UUID uuid = player.getUniqueId();
        if (fast) {
            Throttle existing = throttled.get(uuid);
            // Original distances are captured only on the first fast move, so a later move never
            // saves the throttled values as originals.
            if (existing == null) {
                throttled.put(uuid, new Throttle(player.getSendViewDistance(), player.getSimulationDistance(), System.currentTimeMillis()));
                player.setSendViewDistance(throttleView);
                player.setSimulationDistance(throttleSimulation);
            } else {
                existing.lastFastMillis = System.currentTimeMillis();
            }
        }
        // No "stopped moving" handling here; the monitor loop owns the grace-period restore.
    }

    private void restore(UUID uuid) {
        Throttle t = throttled.remove(uuid);
        Player player = Bukkit.getPlayer(uuid);
        // The entry is removed before the online check, so an offline player loses the saved
        // values.
        if (t == null || player == null || !player.isOnline()) return;
        player.setSendViewDistance(t.originalView);
        player.setSimulationDistance(t.originalSimulation);
    }

    private static final class Throttle {
        private final int originalView;
        private final int originalSimulation;
        private volatile long lastFastMillis;

        private Throttle(int originalView, int originalSimulation, long lastFastMillis) {
            this.originalView = originalView;
            this.originalSimulation = originalSimulation;
            this.lastFastMillis = lastFastMillis;
        }
    }
}
