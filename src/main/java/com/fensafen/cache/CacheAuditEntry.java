/*
 * Snapshot of one cache's size and hit, request and eviction statistics.
 */
package com.fensafen.cache;

public record CacheAuditEntry(
        String name,
        long estimatedSize,
        double hitRate,
        long requestCount,
        long evictionCount) {
}
