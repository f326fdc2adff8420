package com.fensafen.database;

import java.io.File;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Immutable snapshot of database-related settings read from {@code config.yml}.
 *
 * <p>The {@code database.*} section tunes the embedded SQLite database (pool
 * size, journal mode, busy timeout, etc.) so an operator can adjust durability
 * vs. throughput from the config without recompiling.</p>
 *
 * <p>Invalid entries are normalized to safe defaults so the plugin never fails
 * to boot because of a fat-fingered tuning value. The database itself is always
 * an embedded SQLite file in the plugin's data folder.</p>
 */
public record DatabaseConfig(
        String jdbcUrl,
        String username,
        String password,
        int maxPoolSize,
        int minIdle,
        long connectionTimeoutMillis,
        long idleTimeoutMillis,
        long maxLifetimeMillis,
        long keepaliveMillis,
        long leakDetectionMillis,
        String journalMode,
        String synchronousMode,
        long busyTimeoutMillis
) {

    /**
     * Upper bound on the pool size, whatever config.yml asks for.
     */
    private static final int HARD_MAX_POOL = 16;
    private static final Set<String> VALID_JOURNAL_MODES = Set.of(
            "DELETE", "TRUNCATE", "PERSIST", "MEMORY", "WAL", "OFF");
    private static final Set<String> VALID_SYNCHRONOUS_MODES = Set.of(
            "OFF", "NORMAL", "FULL", "EXTRA");

    /**
     * Builds a default SQLite configuration anchored in the plugin's data folder.
     */
    public static DatabaseConfig sqliteDefault(JavaPlugin plugin) {
        File dbFile = new File(plugin.getDataFolder(), "fensafen.db"); //$NON-NLS-1$
        String jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath(); //$NON-NLS-1$

        FileConfiguration config = plugin.getConfig();
        // For example, 40 becomes 16 and 0 becomes 1.
        int maxPool = clampInt(config.getInt("database.max-pool-size", 10), 1, HARD_MAX_POOL); //$NON-NLS-1$
        // min-idle is clamped to [0, maxPool], so with max-pool-size 4 a min-idle of 8 becomes 4.
        int minIdle = clampInt(config.getInt("database.min-idle", 2), 0, maxPool); //$NON-NLS-1$

        // Timeouts below their floor are raised to it, e.g. connection-timeout-ms 200 becomes
        // 1000. Negative leak or busy values become 0.
        return new DatabaseConfig(
                jdbcUrl,
                "", //$NON-NLS-1$
                "", //$NON-NLS-1$
                maxPool,
                minIdle,
                Math.max(1_000L, config.getLong("database.connection-timeout-ms", 10_000L)), //$NON-NLS-1$
                Math.max(10_000L, config.getLong("database.idle-timeout-ms", 600_000L)), //$NON-NLS-1$
                Math.max(30_000L, config.getLong("database.max-lifetime-ms", 1_800_000L)), //$NON-NLS-1$
                Math.max(30_000L, config.getLong("database.keepalive-time-ms", 300_000L)), //$NON-NLS-1$
                Math.max(0L, config.getLong("database.leak-detection-threshold-ms", 30_000L)), //$NON-NLS-1$
                validate(config.getString("database.journal-mode", "WAL"), VALID_JOURNAL_MODES, "WAL"), //$NON-NLS-1$ //$NON-NLS-2$
                validate(config.getString("database.synchronous", "NORMAL"), VALID_SYNCHRONOUS_MODES, "NORMAL"), //$NON-NLS-1$ //$NON-NLS-2$
                Math.max(0L, config.getLong("database.busy-timeout-ms", 5_000L)) //$NON-NLS-1$
        );
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String validate(String raw, Set<String> allowed, String fallback) {
        if (raw == null) {
            return fallback;
        }
        // Input is trimmed and uppercased with Locale.ROOT, so " wal " becomes "WAL" in any JVM
        // locale.
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        return allowed.contains(normalized) ? normalized : fallback;
    }
}
