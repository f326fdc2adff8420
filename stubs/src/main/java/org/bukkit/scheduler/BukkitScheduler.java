// Stand-in for the Paper server's scheduler (not the real server): sync tasks run on the main
// thread in ticks, async tasks on a pool with one tick counted as 50 ms.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> syncTasks = new ArrayList<>();
    private final List<Task> asyncTasks = new ArrayList<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    /**
     * This method and the other schedule methods do not check that the plug-in is enabled, while
     * Bukkit throws IllegalPluginAccessException for a disabled plug-in.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return sync(plugin, task, delay, Math.max(1L, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(plugin, task, 0L, -1L);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return async(plugin, task, delay, -1L);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(plugin, task, delay, Math.max(1L, period));
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : all()) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    private synchronized List<Task> all() {
        List<Task> tasks = new ArrayList<>(syncTasks);
        tasks.addAll(asyncTasks);
        return tasks;
    }

    private BukkitTask sync(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, true, period);
        task.nextRun = server.getCurrentTick() + Math.max(1L, delay);
        synchronized (this) {
            syncTasks.add(task);
        }
        return task;
    }

    private BukkitTask async(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, false, period);
        synchronized (this) {
            asyncTasks.add(task);
        }
        // Async delays and periods run on wall-clock time, counting one tick as 50 ms whatever the
        // server's tick rate, while Bukkit counts them in server ticks and starts due async tasks
        // from the main thread's heartbeat.
        long delayMillis = Math.max(0L, delay) * 50L;
        task.future = period > 0
                ? pool.scheduleAtFixedRate(task::runSafely, delayMillis, period * 50L, TimeUnit.MILLISECONDS)
                : pool.schedule(() -> {
                    task.runSafely();
                    task.cancel();
                }, delayMillis, TimeUnit.MILLISECONDS);
        return task;
    }

    /** Runs the sync tasks that are due, in the order they were scheduled. Main thread only. */
    public void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            syncTasks.removeIf(task -> task.cancelled);
            for (Task task : syncTasks) {
                if (task.nextRun <= tick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.runSafely();
            if (task.period > 0) {
                task.nextRun = tick + task.period;
            } else {
                task.cancel();
            }
        }
    }

    public void shutdown() {
        pool.shutdownNow();
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;
        private volatile ScheduledFuture<?> future;

        private Task(Plugin owner, Runnable runnable, boolean sync, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        private void runSafely() {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable ex) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for "
                        + (owner == null ? "server" : owner.getName()) + " failed", ex);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
            synchronized (BukkitScheduler.this) {
                (sync ? syncTasks : asyncTasks).remove(this);
            }
        }
    }
}
