/*
 * Pre-generates a square of chunks around chunk 0,0 by walking a spiral and requesting chunks
 * asynchronously in small batches from a repeating main-thread timer. start creates a Job that
 * holds the spiral cursor and the counters, then schedules tick. Each tick checks TPS, issues up
 * to chunksPerBatch requests while keeping at most twice that many outstanding, and refreshes the
 * admin's action bar. Completion callbacks return to the main thread to unload and count each
 * chunk. The run ends through finish once every chunk is counted, or through stop or shutdown; the
 * job field holds at most one run.
 */
package com.fensafen.module.pregen;

import com.fensafen.FensaFenPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Asynchronous chunk pre-generator. Walks a square of chunks spiraling outward
 * from the world origin, batching {@link World#getChunkAtAsync(int, int, boolean)}
 * requests.
 *
 * <p>The generator pauses when the recent TPS drops below a threshold and resumes
 * once it recovers. Progress is shown to the admin who started the run via the
 * action bar.</p>
 */
public final class ChunkPregenManager {

    /**
     * The two thresholds form a hysteresis band: a run pauses below 19.0 but resumes only at 19.5
     * or above, so TPS hovering around 19.2 does not toggle it every tick.
     */
    private static final double TPS_PAUSE = 19.0;
    private static final double TPS_RESUME = 19.5;

    private final FensaFenPlugin plugin;
    private final int chunksPerBatch;
    private final long periodTicks;

    private BukkitTask task;
    private Job job;

    public ChunkPregenManager(FensaFenPlugin plugin) {
        this.plugin = plugin;
        // Both settings are clamped to at least 1, so a zero or negative config value cannot give
        // an empty batch or a zero-period timer.
        this.chunksPerBatch = Math.max(1, plugin.getConfig().getInt("pregen.chunks-per-batch", 4));
        this.periodTicks = Math.max(1L, plugin.getConfig().getLong("pregen.batch-period-ticks", 4L));
    }

    public boolean isRunning() {
        return job != null && !job.done;
    }

    /** Start a fresh pre-generation run. Returns false if one is already running. */
    public boolean start(World world, int radius, UUID adminUuid) {
        if (isRunning()) return false;
        // Only the world's name is kept, and tick looks the world up on every run, so an unloaded
        // world ends the run through stop.
        job = new Job(world.getName(), Math.max(1, radius), adminUuid);
        // The first tick fires after one period, then every periodTicks ticks, on the main thread.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, periodTicks, periodTicks);
        return true;
    }

    public boolean stop() {
        // Unlike finish, stop does not check done; it cancels the timer, tells the admin and
        // discards progress.
        if (job == null) return false;
        job.done = true;
        if (task != null) {
            task.cancel();
            task = null;
        }
        // admin() reads the job field, so the lookup has to happen before job is set to null
        // below.
        Player admin = admin();
        if (admin != null) admin.sendMessage(plugin.messages().get("pregen.stopped"));
        job = null;
        return true;
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Cancels without messaging the admin, unlike stop.
        job = null;
    }

    /** Returns the current live status line, or null if no run is active. */
    public String statusLine() {
        if (job == null) return null;
        return plugin.messages().plain("pregen.status-format", placeholders());
    }

    // region scheduler tick

    private void tick() {
        // The local copy keeps this tick working on one job even if finish clears the field
        // partway through.
        Job current = this.job;
        if (current == null) return;
        if (current.done) return;

        World world = Bukkit.getWorld(current.worldName);
        if (world == null) {
            stop();
            return;
        }

        // TPS pause/resume.
        double tps = Bukkit.getTPS()[0];
        if (tps < TPS_PAUSE) {
            current.pausedForTps = true;
            actionBar("pregen.bar-paused");
            return;
        }
        // After a pause at 18.7, a reading of 19.3 keeps the run paused; only 19.5 or above
        // reaches the next line and clears the flag.
        if (current.pausedForTps && tps < TPS_RESUME) {
            actionBar("pregen.bar-paused");
            return;
        }
        current.pausedForTps = false;

        // Schedule the next batch.
        int issued = 0;
        // With the default batch of 4, at most 4 requests are issued per tick and at most 8 are
        // pending at once.
        while (issued < chunksPerBatch && current.inFlight.get() < chunksPerBatch * 2) {
            long packed = current.nextChunk();
            if (packed == Job.EXHAUSTED) {
                // No more chunks.
                if (current.inFlight.get() == 0) finish(current);
                break;
            }
            // Reverses the packing in nextChunk: the upper 32 bits give x and the int cast keeps
            // the low 32 bits as z, e.g. 0xFFFFFFFF00000002 unpacks to x -1 and z 2.
            int cx = (int) (packed >> 32);
            int cz = (int) packed;
            // Counted before the request is sent, so the loop's in-flight cap sees it at once.
            current.inFlight.incrementAndGet();
            world.getChunkAtAsync(cx, cz, true).whenComplete((chunk, error) -> {
                // The completion can arrive off the main thread, so unloading and counting are
                // moved onto it with runTask.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        if (error == null && chunk != null) {
                            // Chunk is loaded; unload it so memory stays bounded.
                            chunk.unload(true);
                        }
                        current.completed.incrementAndGet();
                        // inFlight still includes this callback's own request because its
                        // decrement runs in the finally afterwards, so a value of at most 1 means
                        // no other request is pending. With radius 1 the total is 9, and the ninth
                        // completion finishes the run.
                        if (current.completed.get() >= current.total && current.inFlight.get() <= 1) {
                            finish(current);
                        }
                    } finally {
                        current.inFlight.decrementAndGet();
                    }
                });
            });
            issued++;
        }

        actionBar("pregen.bar-progress");
    }

    /**
     * The done check makes a second call a no-op. The message uses placeholders() while job still
     * points at this run, before it is cleared below.
     */
    private void finish(Job current) {
        if (current.done) return;
        current.done = true;
        if (task != null) {
            task.cancel();
            task = null;
        }
        Player admin = admin();
        if (admin != null) {
            admin.sendMessage(plugin.messages().get("pregen.complete", placeholders()));
        }
        plugin.getLogger().info("[Pregen] Completed " + current.completed.get() + "/" + current.total
                + " chunks in world " + current.worldName);
        job = null;
    }

    // endregion

    private void actionBar(String path) {
        Player admin = admin();
        if (admin != null) {
            admin.sendActionBar(plugin.messages().line(path, placeholders()));
        }
    }

    private Player admin() {
        Job current = this.job;
        if (current == null || current.adminUuid == null) return null;
        return Bukkit.getPlayer(current.adminUuid);
    }

    private Map<String, String> placeholders() {
        Job current = this.job;
        if (current == null) return Map.of();
        int done = current.completed.get();
        int total = current.total;
        // The multiplication is done in long so 100 * done cannot overflow int; 5 of 9 gives 55.
        int percent = total <= 0 ? 100 : (int) (100L * done / total);
        return Map.of(
                "done",  String.valueOf(done),
                "total", String.valueOf(total),
                "percent", String.valueOf(percent),
                "world", current.worldName
        );
    }

    // region job

    private static final class Job {
        private final String worldName;
        private final int radius;
        private final UUID adminUuid;
        private final int total;
        private final AtomicInteger inFlight = new AtomicInteger();
        private final AtomicInteger completed = new AtomicInteger();
        private volatile boolean done;
        private volatile boolean pausedForTps;

        // Spiral walker.
        private int x = 0, z = 0, dx = 0, dz = -1, i = 0, max;

        private Job(String worldName, int radius, UUID adminUuid) {
            this.worldName = worldName;
            this.radius = radius;
            this.adminUuid = adminUuid;
            // Radius r covers (2r+1)² chunks, so radius 2 gives a 5 by 5 square of 25, which
            // serves as both the spiral's stop point and the progress total.
            int diameter = radius * 2 + 1;
            this.max = diameter * diameter;
            this.total = max;
        }

        /** Returned by {@link #nextChunk()} once every chunk has been handed out. */
        private static final long EXHAUSTED = Long.MIN_VALUE;

        /** Returns packed (x << 32) | (z & 0xffffffff), or {@link #EXHAUSTED} when done. */
        private synchronized long nextChunk() {
            if (i >= max) return EXHAUSTED;
            int cx = x, cz = z;
            // Spiral step
            if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
                int temp = dx;
                dx = -dz;
                dz = temp;
            }
            x += dx;
            z += dz;
            i++;
            return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        }
    }

    // endregion
}
