/*
 * Keeps a thread-safe list of managed caches, so a quitting player's entries can be evicted from
 * all of them at once and their statistics gathered into audit entries. Caches join through
 * register and leave through unregister. purgePlayer and audit iterate over a snapshot of the
 * list, so registering during a pass does not disturb it.
 */
package com.fensafen.cache;

import com.fensafen.lib.caffeine.cache.stats.CacheStats;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks every ManagedCache the plugin owns so player data can be purged and
 * statistics are available from a single place.
 */
public final class CacheRegistry {
    /**
     * The list allows duplicates: a cache registered twice is purged twice and appears twice in
     * the audit.
     */
    private final List<ManagedCache<?, ?>> caches = new CopyOnWriteArrayList<>();

    public void register(ManagedCache<?, ?> cache) {
        caches.add(cache);
    }

    public void unregister(ManagedCache<?, ?> cache) {
        caches.remove(cache);
    }

    public void purgePlayer(UUID uuid) {
        for (ManagedCache<?, ?> cache : caches) {
            cache.evictPlayer(uuid);
        }
    }

    /**
     * Produces one entry per registered cache, in registration order.
     */
    public List<CacheAuditEntry> audit() {
        List<CacheAuditEntry> entries = new ArrayList<>(caches.size());
        for (ManagedCache<?, ?> cache : caches) {
            CacheStats stats = cache.stats();
            entries.add(new CacheAuditEntry(
                    cache.name(),
                    cache.estimatedSize(),
                    stats.hitRate(),
                    stats.requestCount(),
                    stats.evictionCount()));
        }
        return entries;
    }

    public int registeredCount() {
        return caches.size();
    }
}
