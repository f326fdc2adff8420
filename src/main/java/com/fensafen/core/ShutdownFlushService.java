package com.fensafen.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named tasks that must run once when the plugin disables, e.g. writing cached data to the
 * database.
 */
public final class ShutdownFlushService {
    private final Logger logger;
    /**
     * Kept in registration order; registering a key again replaces its task.
     */
    private final Map<String, Runnable> tasks = new LinkedHashMap<>();

    public ShutdownFlushService(Logger logger) {
        this.logger = logger;
    }

    public synchronized void register(String key, Runnable task) {
        tasks.put(key, task);
    }

    public synchronized void unregister(String key) {
        tasks.remove(key);
    }

    /**
     * Runs every registered task once, in registration order, then forgets them all. A task that
     * throws is logged and the rest still run.
     */
    public void flushAll() {
        List<Map.Entry<String, Runnable>> pending;
        synchronized (this) {
            pending = new ArrayList<>(tasks.entrySet());
            tasks.clear();
        }
        for (Map.Entry<String, Runnable> entry : pending) {
            try {
                entry.getValue().run();
            } catch (Exception ex) {
                logger.log(Level.WARNING, "[Shutdown] Flush task '" + entry.getKey() + "' failed", ex);
            }
        }
    }
}
