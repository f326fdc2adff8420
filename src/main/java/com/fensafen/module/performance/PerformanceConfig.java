/*
 * Holds the performance settings read from the plugin configuration under the performance section,
 * with a default and a lower bound for each number.
 */
package com.fensafen.module.performance;

import org.bukkit.configuration.file.FileConfiguration;

public record PerformanceConfig(
    long telemetryIntervalTicks,
    long optimizationSweepSeconds,
    int denseChunkEntityCap,
    double denseWorldMsptThreshold,
    double criticalMsptThreshold,
    int criticalMsptAlertSeconds,
    String pregenStateFile,
    int pregenChunksPerTick,
    boolean memoryAuditEnabled,
    long memoryAuditIntervalSeconds,
    double heapWarnPercent,
    long cacheSizeWarnThreshold
) {
    /**
     * Each number is clamped instead of being rejected. A telemetry interval of 10 ticks becomes
     * 20, and a critical alert time of 30 seconds becomes 60. The heap warning percent is held
     * between 50 and 100, so 120 becomes 100 and 30 becomes 50. The state file name and the audit
     * switch take the configured value or their default unchanged.
     */
    public static PerformanceConfig from(FileConfiguration config) {
        return new PerformanceConfig(
            Math.max(20L, config.getLong("performance.telemetry-interval-ticks", 20L)),
            Math.max(5L, config.getLong("performance.optimization-sweep-seconds", 30L)),
            Math.max(1, config.getInt("performance.dense-chunk-entity-cap", 50)),
            Math.max(1.0D, config.getDouble("performance.dense-world-mspt-threshold", 45.0D)),
            Math.max(1.0D, config.getDouble("performance.critical-mspt-threshold", 50.0D)),
            Math.max(60, config.getInt("performance.critical-mspt-alert-seconds", 180)),
            config.getString("performance.pregen-state-file", "pregen.yml"),
            Math.max(1, config.getInt("performance.pregen-chunks-per-tick", 1)),
            config.getBoolean("performance.memory-audit.enabled", true),
            Math.max(10L, config.getLong("performance.memory-audit.interval-seconds", 60L)),
            Math.min(100.0D, Math.max(50.0D, config.getDouble("performance.memory-audit.heap-warn-percent", 90.0D))),
            Math.max(1L, config.getLong("performance.memory-audit.cache-size-warn", 50000L))
        );
    }
}
