/*
 * Pregenerates the square of chunks within a radius of a center chunk, walking them in a spiral
 * from the center outward. Each run call, driven by the attached scheduler task, claims the next
 * coordinates and asks the world to load them asynchronously. Each load then finishes on the main
 * thread, where the chunk is unloaded with saving, the completed count rises and
 * PerformanceService persists the state. The scheduler task is cancelled and the service is told
 * when every coordinate is done. Pause and resume only flip a flag that run checks, while
 * restoreProgress resumes an earlier run at its completed count.
 */
package com.fensafen.module.performance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

final class ChunkPregenerationTask implements Runnable {
    private final PerformanceService performanceService;
    private final String worldName;
    private final int centerX;
    private final int centerZ;
    private final int radius;
    private final List<ChunkCoordinate> coordinates;
    private final int chunksPerTick;
    /**
     * Loads requested but not yet finished on the main thread; run stops claiming coordinates once
     * this reaches chunksPerTick, so that many loads at most are outstanding.
     */
    private final AtomicInteger inFlightCount = new AtomicInteger();
    private final AtomicInteger completedCount = new AtomicInteger();

    private volatile boolean paused;
    private volatile boolean complete;
    /**
     * Index into coordinates of the next chunk to request, claimed under the instance lock in run.
     */
    private volatile int nextIndex;
    private volatile BukkitTask schedulerTask;
    private volatile long startedAt = System.currentTimeMillis();
    private volatile long lastProgressAt = System.currentTimeMillis();

    ChunkPregenerationTask(
        PerformanceService performanceService,
        String worldName,
        int centerX,
        int centerZ,
        int radius,
        int chunksPerTick
    ) {
        this.performanceService = performanceService;
        this.worldName = worldName;
        this.centerX = centerX;
        this.centerZ = centerZ;
        // Radius and per-tick count are floored at 1, so the spiral holds at least nine chunks and
        // each run can request at least one.
        this.radius = Math.max(1, radius);
        this.chunksPerTick = Math.max(1, chunksPerTick);
        this.coordinates = this.buildSpiral(centerX, centerZ, this.radius);
    }

    void attachScheduler(BukkitTask schedulerTask) {
        this.schedulerTask = schedulerTask;
    }

    void resume() {
        this.paused = false;
    }

    void pause() {
        this.paused = true;
    }

    void stop() {
        this.complete = true;
        BukkitTask task = this.schedulerTask;
        if (task != null) {
            task.cancel();
        }
    }

    boolean isPaused() {
        return this.paused;
    }

    boolean isComplete() {
        // True either when stop or a missing world has set the flag, or when every coordinate has
        // finished.
        return this.complete || this.completedCount.get() >= this.coordinates.size();
    }

    int completedChunks() {
        return Math.min(this.completedCount.get(), this.coordinates.size());
    }

    int totalChunks() {
        return this.coordinates.size();
    }

    double progressPercent() {
        if (this.coordinates.isEmpty()) {
            return 100.0D;
        }
        return (100.0D * this.completedChunks()) / this.coordinates.size();
    }

    String worldName() {
        return this.worldName;
    }

    int centerX() {
        return this.centerX;
    }

    int centerZ() {
        return this.centerZ;
    }

    int radius() {
        return this.radius;
    }

    long startedAt() {
        return this.startedAt;
    }

    long lastProgressAt() {
        return this.lastProgressAt;
    }

    /**
     * Resumes at spiral position completedChunks, clamped to 0..total, so the first restored
     * chunks are treated as done and are not requested again.
     */
    void restoreProgress(int completedChunks, boolean paused, long startedAt, long lastProgressAt) {
        int restored = Math.max(0, Math.min(completedChunks, this.coordinates.size()));
        this.nextIndex = restored;
        this.completedCount.set(restored);
        this.paused = paused;
        this.startedAt = startedAt;
        this.lastProgressAt = lastProgressAt;
    }

    @Override
    public void run() {
        if (this.paused || this.complete) {
            return;
        }

        // Ends early when chunksPerTick requests have been made this call or the in-flight cap is
        // reached, whichever comes first.
        for (int processed = 0; processed < this.chunksPerTick && this.inFlightCount.get() < this.chunksPerTick; processed++) {
            ChunkCoordinate coordinate;
            // The index is read and advanced as one step so that two overlapping runs never claim
            // the same coordinate.
            synchronized (this) {
                if (this.nextIndex >= this.coordinates.size()) {
                    break;
                }
                coordinate = this.coordinates.get(this.nextIndex);
                this.nextIndex++;
            }

            World world = Bukkit.getWorld(this.worldName);
            if (world == null) {
                // If the world is not loaded, the task is marked complete so that later runs
                // return at once.
                this.complete = true;
                break;
            }

            this.inFlightCount.incrementAndGet();
            CompletableFuture<Chunk> future = world.getChunkAtAsync(coordinate.x(), coordinate.z());
            // Finish each loaded chunk back on the main thread
            future.whenComplete((chunk, throwable) -> {
                // The future may finish off the main thread, so the chunk work and state updates
                // are sent back to the main thread through the plugin's scheduler.
                Bukkit.getScheduler().runTask(this.performanceService.plugin(), () -> {
                    try {
                        if (throwable == null && chunk != null) {
                            chunk.unload(true);
                        }
                        this.completedCount.incrementAndGet();
                        this.lastProgressAt = System.currentTimeMillis();
                        this.performanceService.persistPregenState();
                        if (this.completedCount.get() >= this.coordinates.size()) {
                            this.complete = true;
                            BukkitTask task = this.schedulerTask;
                            if (task != null) {
                                task.cancel();
                            }
                            this.performanceService.finishPregeneration(this);
                        }
                    } finally {
                        // Decremented in finally so that a failure while persisting or finishing
                        // still frees the in-flight slot.
                        this.inFlightCount.decrementAndGet();
                    }
                });
            });
        }

        // Catches the case where no callback finishes the job, for example when restored progress
        // already equals the total and nothing was requested.
        if (this.nextIndex >= this.coordinates.size() && this.inFlightCount.get() == 0) {
            this.complete = true;
            BukkitTask task = this.schedulerTask;
            if (task != null) {
                task.cancel();
            }
            this.performanceService.finishPregeneration(this);
        }
    }

    // Chunk coordinates in a square spiral outward from the center
    private List<ChunkCoordinate> buildSpiral(int centerX, int centerZ, int radius) {
        List<ChunkCoordinate> result = new ArrayList<>();
        int x = 0;
        int z = 0;
        int dx = 0;
        int dz = -1;

        int diameter = radius * 2 + 1;
        int max = diameter * diameter;
        for (int i = 0; i < max; i++) {
            // For radius 1, max is 9 and the order is
            // (0,0),(1,0),(1,1),(0,1),(-1,1),(-1,0),(-1,-1),(0,-1),(1,-1), each offset from the
            // center.
            if ((-radius <= x && x <= radius) && (-radius <= z && z <= radius)) {
                result.add(new ChunkCoordinate(centerX + x, centerZ + z));
            }

            // Turns at the spiral corners by rotating the step: (0,-1) becomes (1,0), then (0,1),
            // then (-1,0).
            if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
                int temp = dx;
                dx = -dz;
                dz = temp;
            }
            x += dx;
            z += dz;
        }

        return result;
    }

    record ChunkCoordinate(int x, int z) {
    }
}
