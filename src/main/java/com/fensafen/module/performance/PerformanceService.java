/*
 * Samples server TPS and MSPT on an async timer into a rolling 15-minute deque, then builds
 * averaged snapshots and an admin dashboard from it. It also runs periodic memory audits, sweeps
 * dense chunks to switch off mob awareness, and manages one chunk pregeneration task per world,
 * saving their progress to a YAML state file. initialize must run first: it sets the state file,
 * restores saved tasks and starts the timers. reload restarts only the timers with fresh config,
 * and shutdown stops everything and saves state. The samples deque is shared by timer and caller
 * threads and is guarded by synchronizing on the deque itself.
 */
package com.fensafen.module.performance;

import com.fensafen.FensaFenPlugin;
import com.fensafen.cache.CacheAuditEntry;
import com.fensafen.module.discord.DiscordRelayService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.scheduler.BukkitTask;

public final class PerformanceService {
    /**
     * DecimalFormat is not thread-safe and formatting happens on async timer threads as well as
     * caller threads, so each thread gets its own instance; "0.0" keeps one decimal, e.g. 19.96
     * formats as "20.0".
     */
    private static final ThreadLocal<DecimalFormat> DECIMAL = ThreadLocal.withInitial(() -> new DecimalFormat("0.0"));

    private final FensaFenPlugin plugin;
    private final DiscordRelayService relayService;
    /**
     * Volatile so async timer threads see the instance swapped in by reload.
     */
    private volatile PerformanceConfig config;
    /**
     * Keyed by world name, so each world has at most one task; a concurrent map because commands,
     * async tasks and the dashboard all touch it.
     */
    private final Map<String, ChunkPregenerationTask> pregenTasks = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe, so every read and write below synchronizes on this deque.
     */
    private final Deque<TelemetrySample> samples = new ArrayDeque<>();
    /**
     * Counts consecutive samples above the critical MSPT threshold, not elapsed time.
     */
    private final AtomicInteger criticalMsptStreak = new AtomicInteger();
    /**
     * Timer handles are kept so reload and shutdown can cancel them.
     */
    private BukkitTask telemetryTask;
    private BukkitTask sweepTask;
    private BukkitTask memoryAuditTask;
    /**
     * Stays null until initialize, and persistPregenState does nothing while it is null.
     */
    private File stateFile;

    public PerformanceService(FensaFenPlugin plugin, DiscordRelayService relayService, PerformanceConfig config) {
        this.plugin = plugin;
        this.relayService = relayService;
        this.config = config;
    }

    public void initialize() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        // The state file must be set before loadState, which reads it.
        this.stateFile = new File(plugin.getDataFolder(), config.pregenStateFile());
        loadState();
        startTelemetrySchedules();
        // Restored tasks are only scheduled here, after loading, each on its own async timer that
        // fires every tick.
        pregenTasks.values().forEach(task -> task.attachScheduler(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, 1L, 1L)));
    }

    private void startTelemetrySchedules() {
        // The period is clamped to at least one tick; the first sample comes one tick after start.
        telemetryTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::sampleTelemetry, 1L,
                Math.max(1L, config.telemetryIntervalTicks()));

        // Seconds are converted at 20 ticks per second, e.g. 30 seconds gives 600 ticks, used as
        // both the first delay and the period.
        sweepTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::maybeOptimizeWorlds,
                config.optimizationSweepSeconds() * 20L,
                config.optimizationSweepSeconds() * 20L);

        if (config.memoryAuditEnabled()) {
            long auditTicks = config.memoryAuditIntervalSeconds() * 20L;
            memoryAuditTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::auditMemory,
                    auditTicks, auditTicks);
        }
    }

    public void reload() {
        if (telemetryTask != null) {
            telemetryTask.cancel();
        }
        if (sweepTask != null) {
            sweepTask.cancel();
        }
        if (memoryAuditTask != null) {
            memoryAuditTask.cancel();
            // Nulled because startTelemetrySchedules reassigns this handle only when audits are
            // enabled, and a disabled audit must not leave a stale handle behind.
            memoryAuditTask = null;
        }
        // Pregeneration tasks keep the chunks-per-tick value they were built with, and the state
        // file path is not re-read.
        this.config = PerformanceConfig.from(plugin.getConfig());
        startTelemetrySchedules();
    }

    public void shutdown() {
        if (telemetryTask != null) telemetryTask.cancel();
        if (sweepTask != null) sweepTask.cancel();
        if (memoryAuditTask != null) memoryAuditTask.cancel();
        // Tasks are stopped but left in the map, so the save below still writes their progress for
        // the next initialize.
        pregenTasks.values().forEach(ChunkPregenerationTask::stop);
        persistPregenState();
    }

    /**
     * Periodically audits JVM heap usage and every registered cache, logging a
     * warning when the heap or a cache exceeds its configured threshold.
     */
    private void auditMemory() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Percent of max heap, e.g. 3 GiB used of a 4 GiB max gives 75.0; a max of zero yields 0
        // rather than dividing by zero.
        double usedPct = max > 0 ? (used * 100.0 / max) : 0.0;
        if (usedPct >= config.heapWarnPercent()) {
            plugin.getLogger().warning("[Memory] Heap usage " + DECIMAL.get().format(usedPct) + "% ("
                    + humanBytes(used) + " / " + humanBytes(max)
                    + ") is above the " + DECIMAL.get().format(config.heapWarnPercent()) + "% audit threshold.");
        }
        for (CacheAuditEntry entry : plugin.cacheRegistry().audit()) {
            // The threshold is inclusive: a cache exactly at the limit is reported.
            if (entry.estimatedSize() >= config.cacheSizeWarnThreshold()) {
                plugin.getLogger().warning("[Memory] Cache '" + entry.name() + "' holds ~"
                        + entry.estimatedSize() + " entries (threshold " + config.cacheSizeWarnThreshold()
                        + "); hitRate=" + DECIMAL.get().format(entry.hitRate() * 100.0) + "%, evictions="
                        + entry.evictionCount() + ". Investigate for a leak or undersized eviction window.");
            }
        }
    }

    public PerformanceSnapshot snapshot() {
        // buildSnapshot and its helpers lock this same monitor again, which is allowed because
        // Java monitors are reentrant, so all three averages and the latest sample come from one
        // view.
        synchronized (samples) {
            return buildSnapshot();
        }
    }

    public Component dashboard() {
        PerformanceSnapshot snapshot = snapshot();
        StringBuilder builder = new StringBuilder();
        builder.append("<gold><bold>FensaFen Dashboard</bold></gold>\n");
        // The ten-segment bar reflects the 1-minute average only.
        builder.append("<yellow>TPS:</yellow> <white>").append(formatTpsBlock(snapshot.tps1())).append("</white> ");
        builder.append("<gray>[1m/5m/15m]</gray> <white>")
                .append(formatTps(snapshot.tps1())).append("/")
                .append(formatTps(snapshot.tps5())).append("/")
                .append(formatTps(snapshot.tps15())).append("</white>\n");
        builder.append("<yellow>MSPT:</yellow> <white>").append(DECIMAL.get().format(snapshot.mspt())).append("ms</white> <gray>(rolling)</gray>\n");
        builder.append("<yellow>Memory:</yellow> <white>").append(formatMemory(snapshot)).append("</white>\n");
        builder.append("<yellow>Chunks/Entities:</yellow> ");
        builder.append(worldSummary());
        builder.append("\n<yellow>Pregen:</yellow> ").append(pregenSummary());
        // The tag markup assembled above is turned into a component by the plugin's message
        // parser.
        return plugin.messages().parse(builder.toString());
    }

    public void collectGc() {
        // Runs off the main thread, then posts a follow-up log line back to the main thread once
        // the GC request returns.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            System.gc();
            plugin.getLogger().info("[Performance] Explicit GC triggered by administrator request.");
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getLogger().info("[Performance] GC completion signal recorded."));
        });
    }

    public Optional<ChunkPregenerationTask> startPregeneration(String worldName, int centerX, int centerZ, int radius) {
        // Any existing task for the world, running or paused, blocks a new start until it is
        // stopped or finished.
        if (pregenTasks.containsKey(worldName)) {
            return Optional.empty();
        }
        ChunkPregenerationTask task = new ChunkPregenerationTask(this, worldName, centerX, centerZ, radius, config.pregenChunksPerTick());
        pregenTasks.put(worldName, task);
        // The task is scheduled and the state file rewritten right away, so a restart can resume
        // it.
        task.attachScheduler(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, 1L, 1L));
        persistPregenState();
        return Optional.of(task);
    }

    public Optional<ChunkPregenerationTask> pausePregeneration(String worldName) {
        ChunkPregenerationTask task = pregenTasks.get(worldName);
        if (task == null) {
            return Optional.empty();
        }
        task.pause();
        persistPregenState();
        return Optional.of(task);
    }

    public Optional<ChunkPregenerationTask> resumePregeneration(String worldName) {
        ChunkPregenerationTask task = pregenTasks.get(worldName);
        if (task == null) {
            return Optional.empty();
        }
        task.resume();
        persistPregenState();
        return Optional.of(task);
    }

    public Optional<ChunkPregenerationTask> stopPregeneration(String worldName) {
        // Removing before stopping keeps the stopped task out of the state file written below.
        ChunkPregenerationTask task = pregenTasks.remove(worldName);
        if (task == null) {
            return Optional.empty();
        }
        task.stop();
        persistPregenState();
        return Optional.of(task);
    }

    /** A task that finished its area leaves the map and the state file, so the world can be started again. */
    void finishPregeneration(ChunkPregenerationTask task) {
        // The two-argument remove only succeeds while this exact instance is mapped, so a late
        // finish from an old task cannot remove a newer task for the same world.
        if (pregenTasks.remove(task.worldName(), task)) {
            persistPregenState();
        }
    }

    public List<ChunkPregenerationTask> pregenTasks() {
        // A copy, so callers can iterate while tasks are added or removed.
        return new ArrayList<>(pregenTasks.values());
    }

    void persistPregenState() {
        if (stateFile == null) {
            return;
        }
        // The whole file is rebuilt from the current map on each call, so tasks no longer in the
        // map disappear from it.
        YamlConfiguration yaml = new YamlConfiguration();
        for (ChunkPregenerationTask task : pregenTasks.values()) {
            String path = "tasks." + task.worldName();
            yaml.set(path + ".world", task.worldName());
            yaml.set(path + ".center-x", task.centerX());
            yaml.set(path + ".center-z", task.centerZ());
            yaml.set(path + ".radius", task.radius());
            // The completed chunk count is stored as "index" and read back as the restore index.
            yaml.set(path + ".index", task.completedChunks());
            yaml.set(path + ".paused", task.isPaused());
            yaml.set(path + ".started-at", task.startedAt());
            yaml.set(path + ".last-progress-at", task.lastProgressAt());
        }
        try {
            yaml.save(stateFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("[Performance] Failed to persist pregen state: " + ex.getMessage());
        }
    }

    private void loadState() {
        if (stateFile == null || !stateFile.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(stateFile);
        if (!yaml.isConfigurationSection("tasks")) {
            return;
        }
        for (String key : yaml.getConfigurationSection("tasks").getKeys(false)) {
            String path = "tasks." + key;
            // The stored world value, falling back to the section key, becomes the map key.
            String world = yaml.getString(path + ".world", key);
            int centerX = yaml.getInt(path + ".center-x", 0);
            int centerZ = yaml.getInt(path + ".center-z", 0);
            int radius = yaml.getInt(path + ".radius", 1);
            ChunkPregenerationTask task = new ChunkPregenerationTask(this, world, centerX, centerZ, radius, config.pregenChunksPerTick());
            // Paused defaults to true, so an entry without that flag comes back paused; missing
            // timestamps default to the load time.
            task.restoreProgress(yaml.getInt(path + ".index", 0), yaml.getBoolean(path + ".paused", true),
                    yaml.getLong(path + ".started-at", System.currentTimeMillis()),
                    yaml.getLong(path + ".last-progress-at", System.currentTimeMillis()));
            pregenTasks.put(world, task);
        }
    }

    private void sampleTelemetry() {
        long now = System.currentTimeMillis();
        // Each sample stores the server's own 1-, 5- and 15-minute TPS values, but the averages
        // below use only the first.
        double[] tps = readTps();
        double mspt = readMspt();
        PerformanceSnapshot snapshot = new PerformanceSnapshot(now, tps[0], tps[1], tps[2], mspt,
                Runtime.getRuntime().maxMemory(), Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory());
        synchronized (samples) {
            samples.addLast(new TelemetrySample(now, snapshot));
            pruneSamples(now);
        }
        // Strictly greater than the threshold. With a 20-tick interval, a streak equals seconds:
        // at 50 ms and 5 seconds, five samples in a row over 50 ms send one alert and reset the
        // count, so the next alert needs five more.
        if (mspt > config.criticalMsptThreshold()) {
            int streak = criticalMsptStreak.addAndGet(1);
            if (streak >= config.criticalMsptAlertSeconds()) {
                if (relayService != null) {
                    relayService.relayPerformanceAlert("Critical MSPT Warning",
                            "FensaFen detected sustained MSPT above " + config.criticalMsptThreshold() + "ms for at least "
                                    + config.criticalMsptAlertSeconds() + " seconds.");
                }
                // Reset even when no relay exists, so the streak restarts from zero either way.
                criticalMsptStreak.set(0);
            }
        } else {
            criticalMsptStreak.set(0);
        }
    }

    private void maybeOptimizeWorlds() {
        PerformanceSnapshot snapshot = snapshot();
        // The sweep acts only when the latest sampled MSPT exceeds the dense-world threshold.
        if (snapshot.mspt() <= config.denseWorldMsptThreshold()) {
            return;
        }
        // The world and chunk scan is posted to the main server thread with runTask.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (World world : Bukkit.getWorlds()) {
                int worldEntityCount = 0;
                for (Chunk chunk : world.getLoadedChunks()) {
                    int entityCount = chunk.getEntities().length;
                    worldEntityCount += entityCount;
                    // The warning needs more than the cap while disabling needs at least the cap,
                    // so a chunk exactly at the cap is changed without a warning.
                    if (entityCount > config.denseChunkEntityCap()) {
                        plugin.getLogger().warning("[Performance] Chunk " + world.getName() + " " + chunk.getX() + "," + chunk.getZ() + " contains "
                                + entityCount + " entities.");
                    }
                    if (entityCount >= config.denseChunkEntityCap()) {
                        for (Entity entity : chunk.getEntities()) {
                            // Only mobs lose awareness; other entities in the chunk are left
                            // alone.
                            if (entity instanceof Animals animal) {
                                animal.setAware(false);
                            } else if (entity instanceof Mob mob) {
                                mob.setAware(false);
                            }
                        }
                    }
                }
                plugin.getLogger().warning("[Performance] Swept world " + world.getName() + " with " + worldEntityCount + " loaded entities.");
            }
        });
    }

    private PerformanceSnapshot buildSnapshot() {
        long now = System.currentTimeMillis();
        // Each window averages the per-sample 1-minute TPS values taken in the last 1, 5 or 15
        // minutes.
        double tps1 = averageTps(now - 60_000L);
        double tps5 = averageTps(now - 300_000L);
        double tps15 = averageTps(now - 900_000L);
        return latestSnapshot(now, tps1, tps5, tps15);
    }

    private PerformanceSnapshot latestSnapshot(long now, double tps1, double tps5, double tps15) {
        synchronized (samples) {
            TelemetrySample latest = samples.peekLast();
            if (latest == null) {
                // With no samples yet, reports an ideal 20 TPS and 0 MSPT with live memory
                // figures.
                return new PerformanceSnapshot(now, 20.0, 20.0, 20.0, 0.0,
                        Runtime.getRuntime().maxMemory(), Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory());
            }
            // TPS comes from the averages passed in, while MSPT and memory come from the newest
            // sample.
            return new PerformanceSnapshot(latest.timestamp(), tps1, tps5, tps15, latest.snapshot().mspt(),
                    latest.snapshot().maxMemory(), latest.snapshot().allocatedMemory(), latest.snapshot().freeMemory());
        }
    }

    private double averageTps(long since) {
        synchronized (samples) {
            double total = 0.0;
            int count = 0;
            for (TelemetrySample sample : samples) {
                // Samples at or after the cutoff count; earlier ones are skipped.
                if (sample.timestamp() < since) {
                    continue;
                }
                total += sample.snapshot().tps1();
                count++;
            }
            // The mean is capped at 20, e.g. 20.0 and 21.0 average to 20.5 and report 20.0; an
            // empty window reports 20.0.
            return count == 0 ? 20.0 : Math.min(20.0, total / count);
        }
    }

    private void pruneSamples(long now) {
        // Drops samples older than 15 minutes, the longest averaging window, so the deque stays
        // bounded.
        while (!samples.isEmpty() && now - samples.peekFirst().timestamp() > 900_000L) {
            samples.removeFirst();
        }
    }

    private double[] readTps() {
        try {
            // Looked up by reflection so servers lacking getTPS still work; any failure, or an
            // array shorter than three, falls back to 20.0 for all three.
            Method method = Bukkit.getServer().getClass().getMethod("getTPS");
            Object value = method.invoke(Bukkit.getServer());
            if (value instanceof double[] array && array.length >= 3) {
                return array;
            }
        } catch (Exception ignored) {
        }
        return new double[]{20.0, 20.0, 20.0};
    }

    private double readMspt() {
        try {
            // Any failure or non-numeric result gives 0.0, which never exceeds a non-negative
            // threshold, so neither alerts nor sweeps fire.
            Method method = Bukkit.getServer().getClass().getMethod("getAverageTickTime");
            Object value = method.invoke(Bukkit.getServer());
            if (!(value instanceof Number number)) {
                return 0.0;
            }
            return number.doubleValue();
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    private String formatTps(double tps) {
        return DECIMAL.get().format(tps);
    }

    private String formatTpsBlock(double tps) {
        double safe = Math.max(0.0, Math.min(20.0, tps));
        // The clamped TPS is scaled to ten segments, e.g. 17.3 gives 8.65, rounded to 9 filled and
        // 1 empty.
        int filled = (int) Math.round((safe / 20.0) * 10.0);
        return "<green>" + "▰".repeat(Math.max(0, filled)) + "</green><dark_gray>" + "▱".repeat(Math.max(0, 10 - filled)) + "</dark_gray>";
    }

    private String formatMemory(PerformanceSnapshot snapshot) {
        long max = snapshot.maxMemory();
        long allocated = snapshot.allocatedMemory();
        long free = snapshot.freeMemory();
        // Used heap is allocated minus free; the max is only the ceiling the JVM may grow to.
        long used = allocated - free;
        return humanBytes(used) + " used / " + humanBytes(allocated) + " allocated / " + humanBytes(max) + " max";
    }

    private String humanBytes(long value) {
        double number = value;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unitIndex = 0;
        // Divides by 1024 until below 1024 or the TB unit is reached, e.g. 3221225472 bytes
        // becomes 3.0GB.
        while (number >= 1024.0 && unitIndex < units.length - 1) {
            number /= 1024.0;
            unitIndex++;
        }
        return DECIMAL.get().format(number) + units[unitIndex];
    }

    private String worldSummary() {
        List<String> lines = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            int entities = 0;
            // Counts every loaded chunk and all entities in them per world.
            int chunks = world.getLoadedChunks().length;
            for (Chunk chunk : world.getLoadedChunks()) {
                entities += chunk.getEntities().length;
            }
            lines.add("<white>" + world.getName() + "</white> <gray>(chunks: </gray><aqua>" + chunks + "</aqua><gray>, entities: </gray><aqua>" + entities + "</aqua><gray>)</gray>");
        }
        return String.join(" <dark_gray>| </dark_gray>", lines);
    }

    private String pregenSummary() {
        // Reports paused tasks as well; the map holds every task that has not been stopped or
        // finished.
        if (pregenTasks.isEmpty()) {
            return "<gray>No active generation tasks.</gray>";
        }
        List<String> lines = new ArrayList<>();
        for (ChunkPregenerationTask task : pregenTasks.values()) {
            lines.add("<white>" + task.worldName() + "</white> <gray>" + (task.isPaused() ? "Paused" : "Running")
                    + "</gray> <aqua>" + DECIMAL.get().format(task.progressPercent()) + "%</aqua>");
        }
        return String.join(" <dark_gray>| </dark_gray>", lines);
    }

    FensaFenPlugin plugin() {
        // Lets tasks in this package reach the plugin.
        return plugin;
    }

    /**
     * In a stored sample tps1 is the server's own 1-minute value; in a built snapshot the three
     * TPS fields hold window averages instead.
     */
    record PerformanceSnapshot(long timestamp, double tps1, double tps5, double tps15, double mspt,
                               long maxMemory, long allocatedMemory, long freeMemory) {}

    /**
     * The timestamp is the same value stored in the snapshot and is used for pruning and window
     * filtering.
     */
    private record TelemetrySample(long timestamp, PerformanceSnapshot snapshot) {}
}
