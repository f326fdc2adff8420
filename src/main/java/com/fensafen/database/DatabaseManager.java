package com.fensafen.database;

import com.fensafen.FensaFenPlugin;
import com.fensafen.database.dao.AuthDao;
import com.fensafen.database.dao.SqliteAuthDao;
import com.fensafen.lib.hikari.HikariConfig;
import com.fensafen.lib.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Owns the embedded SQLite database connection pool.
 *
 * <p>The manager configures HikariCP and applies the configured journal mode,
 * synchronous mode and busy timeout. Every pool setting and PRAGMA is sourced
 * from {@code config.yml} through {@link DatabaseConfig}, so operators can tune
 * durability and throughput without recompiling.</p>
 *
 * <p>The resulting {@link HikariDataSource} is exposed through
 * {@link #dataSource()} so other modules can use the same SQLite file.</p>
 */
public final class DatabaseManager {

    private final FensaFenPlugin plugin;
    /**
     * dataSource and authDao stay null until initialize() runs.
     */
    private HikariDataSource dataSource;
    private AuthDao authDao;

    public DatabaseManager(FensaFenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the connection pool and initializes the schema.
     */
    public void initialize() {
        // Settings are read once here; changes to config.yml take effect only on the next
        // initialize().
        DatabaseConfig config = DatabaseConfig.sqliteDefault(plugin);

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setJdbcUrl(config.jdbcUrl());
        hikariConfig.setUsername(config.username());
        hikariConfig.setPassword(config.password());
        hikariConfig.setPoolName("FensaFen-Hikari"); //$NON-NLS-1$
        hikariConfig.setMaximumPoolSize(config.maxPoolSize());
        hikariConfig.setMinimumIdle(config.minIdle());
        hikariConfig.setConnectionTimeout(config.connectionTimeoutMillis());
        hikariConfig.setIdleTimeout(config.idleTimeoutMillis());
        hikariConfig.setMaxLifetime(config.maxLifetimeMillis());
        hikariConfig.setKeepaliveTime(config.keepaliveMillis());
        // The threshold is set only when positive; 0 leaves Hikari's own default in place.
        if (config.leakDetectionMillis() > 0) {
            hikariConfig.setLeakDetectionThreshold(config.leakDetectionMillis());
        }
        hikariConfig.setAutoCommit(true);
        // These are passed to the driver as connection properties. The journal and synchronous
        // modes are also executed explicitly in applyStartupPragmas.
        hikariConfig.addDataSourceProperty("journal_mode", config.journalMode()); //$NON-NLS-1$
        hikariConfig.addDataSourceProperty("synchronous", config.synchronousMode()); //$NON-NLS-1$
        hikariConfig.addDataSourceProperty("busy_timeout", Long.toString(config.busyTimeoutMillis())); //$NON-NLS-1$
        hikariConfig.addDataSourceProperty("foreign_keys", "true"); //$NON-NLS-1$ //$NON-NLS-2$

        dataSource = new HikariDataSource(hikariConfig);
        applyStartupPragmas(config);
        try {
            createSchema();
        } catch (RuntimeException ex) {
            // The pool is closed so a failed initialize() does not leave it open.
            close();
            throw ex;
        }

        // The DAO is created last, so it is only wired once the schema exists.
        authDao = new SqliteAuthDao(dataSource);
    }

    private void applyStartupPragmas(DatabaseConfig config) {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // The mode values are concatenated into SQL. DatabaseConfig.validate limits them to
            // fixed keyword sets.
            statement.execute("PRAGMA journal_mode=" + config.journalMode()); //$NON-NLS-1$
            statement.execute("PRAGMA synchronous=" + config.synchronousMode()); //$NON-NLS-1$
            // The active mode is read back rather than echoing the requested one, so the log shows
            // what SQLite actually applied.
            try (ResultSet rs = statement.executeQuery("PRAGMA journal_mode")) { //$NON-NLS-1$
                String active = rs.next() ? rs.getString(1) : "unknown"; //$NON-NLS-1$
                plugin.getLogger().info("[Database] SQLite ready (journal_mode=" + active //$NON-NLS-1$
                        + ", synchronous=" + config.synchronousMode() //$NON-NLS-1$
                        + ", busy_timeout=" + config.busyTimeoutMillis() + "ms" //$NON-NLS-1$ //$NON-NLS-2$
                        + ", pool<=" + config.maxPoolSize() + ")."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (SQLException ex) {
            plugin.getLogger().warning("[Database] Failed to apply startup PRAGMAs: " + ex.getMessage()); //$NON-NLS-1$
        }
    }

    private void createSchema() {
        // NOCASE on player_name makes names differing only in letter case the same key.
        String createAccounts = """
                CREATE TABLE IF NOT EXISTS auth_accounts (
                    player_name TEXT PRIMARY KEY COLLATE NOCASE,
                    password_hash TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    last_ip TEXT,
                    last_login INTEGER,
                    premium INTEGER NOT NULL DEFAULT 0
                );
                """;
        // The composite key allows one session row per name and IP pair.
        String createSessions = """
                CREATE TABLE IF NOT EXISTS auth_sessions (
                    player_name TEXT NOT NULL COLLATE NOCASE,
                    ip TEXT NOT NULL,
                    expires_at INTEGER NOT NULL,
                    PRIMARY KEY(player_name, ip)
                );
                """;
        String createPremiumCache = """
                CREATE TABLE IF NOT EXISTS premium_cache (
                    player_name TEXT PRIMARY KEY COLLATE NOCASE,
                    premium INTEGER NOT NULL,
                    premium_uuid TEXT,
                    checked_at INTEGER NOT NULL
                );
                """;
        String createDiscordLinks = """
                CREATE TABLE IF NOT EXISTS discord_links (
                    player_uuid VARCHAR(36) PRIMARY KEY,
                    discord_id TEXT NOT NULL,
                    verification_pin TEXT,
                    is_verified INTEGER NOT NULL DEFAULT 0,
                    generated_at BIGINT
                );
                """;

        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(createAccounts);
            statement.execute(createSessions);
            statement.execute(createPremiumCache);
            statement.execute(createDiscordLinks);

            // Adds the column to older tables; an existing column is tolerated.
            try {
                statement.execute("ALTER TABLE discord_links ADD COLUMN generated_at BIGINT");
            } catch (SQLException ex) {
                // Only the duplicate-column error is tolerated; any other failure propagates and
                // aborts schema creation.
                if (ex.getMessage() == null || !ex.getMessage().toLowerCase().contains("duplicate column name")) {
                    throw ex;
                }
            }
        } catch (SQLException ex) {
            // Schema failure aborts initialize() unchecked, and authDao then stays null.
            throw new IllegalStateException("Failed to initialize database schema", ex);
        }
    }

    /**
     * Authentication data access object wired to this database.
     */
    public AuthDao authDao() {
        return authDao;
    }

    /**
     * Raw pooled SQLite data source.
     */
    public HikariDataSource dataSource() {
        return dataSource;
    }

    /**
     * Stops the connection pool.
     */
    public void close() {
        // Does nothing if initialize() never ran or the pool is already closed.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
