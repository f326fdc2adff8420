package com.fensafen.cache;

import com.fensafen.lib.caffeine.cache.Cache;
import com.fensafen.lib.caffeine.cache.Caffeine;
import com.fensafen.lib.caffeine.cache.stats.CacheStats;

import java.time.Duration;
import java.util.UUID;

/**
 * A named Caffeine cache with statistics recording, so CacheRegistry can report on it and, for
 * player-keyed caches, purge a player's entry when they leave.
 */
public final class ManagedCache<K, V> {
    private final String name;
    private final Cache<K, V> cache;
    /**
     * True when the keys are player UUIDs; only then does evictPlayer remove anything.
     */
    private final boolean playerKeyed;

    private ManagedCache(String name, Cache<K, V> cache, boolean playerKeyed) {
        this.name = name;
        this.cache = cache;
        this.playerKeyed = playerKeyed;
    }

    public static <K, V> Builder<K, V> builder(String name) {
        return new Builder<>(name);
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }

    /**
     * Null when the key is absent or its entry has expired.
     */
    public V getIfPresent(K key) {
        return cache.getIfPresent(key);
    }

    public void invalidate(K key) {
        cache.invalidate(key);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

    public String name() {
        return name;
    }

    /**
     * Approximate: expired entries not yet cleaned up may still be counted.
     */
    public long estimatedSize() {
        return cache.estimatedSize();
    }

    public CacheStats stats() {
        return cache.stats();
    }

    /**
     * Drops the entry keyed by this UUID if the cache is player-keyed; otherwise does nothing.
     */
    public void evictPlayer(UUID uuid) {
        if (playerKeyed) {
            // asMap().remove takes any Object, so the UUID needs no cast to K.
            cache.asMap().remove(uuid);
        }
    }

    public static final class Builder<K, V> {
        private final String name;
        private final Caffeine<Object, Object> caffeine = Caffeine.newBuilder().recordStats();
        private boolean playerKeyed;

        private Builder(String name) {
            this.name = name;
        }

        public Builder<K, V> expireAfterWrite(Duration duration) {
            caffeine.expireAfterWrite(duration);
            return this;
        }

        public Builder<K, V> maximumSize(long maximumSize) {
            caffeine.maximumSize(maximumSize);
            return this;
        }

        /**
         * Marks the keys as player UUIDs, so a leaving player's entry is purged.
         */
        public Builder<K, V> playerKeyed() {
            this.playerKeyed = true;
            return this;
        }

        public ManagedCache<K, V> build() {
            return new ManagedCache<>(name, caffeine.build(), playerKeyed);
        }
    }
}
