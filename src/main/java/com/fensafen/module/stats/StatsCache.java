package com.fensafen.module.stats;

import com.fensafen.FensaFenPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Online players' five stats live in a {@link PlayerStats} cache entry
 * (playtime accrues live from the cached join time on top of its stored
 * baseline); {@link #addKill}/{@link #addDeath}/{@link #addSleep}/
 * {@link #addBred} bump plain atomic ints.
 *
 * <p>Join reads the stored row off-thread and folds it onto the live cache
 * entry (never resets live counts); quit writes the entry off-thread once
 * that is done. Reads and quit writes run one after another, in order.
 * {@link #autoSaveFlush()} and {@link #shutdownFlush()} batch-write every
 * online player whose stored row is folded in, in one transaction.
 */
public final class StatsCache
{

    private final FensaFenPlugin plugin;
    private final DataSource dataSource;

    /**
     * This is the mutable entry for one online player. The counters are atomic because async
     * flushes read them while event handlers increment them.
     */
    public static final class PlayerStats
    {
        private final UUID uuid;
        private volatile String username;
        private final AtomicInteger kills = new AtomicInteger();
        private final AtomicInteger deaths = new AtomicInteger();
        private final AtomicInteger timesSlept = new AtomicInteger();
        private final AtomicInteger animalsBred = new AtomicInteger();
        /** Stored baseline millis — live total adds elapsed session time. */
        private volatile long basePlaytimeMillis;
        /**
         * This is the wall-clock join time. Playtime is never accrued into a field; it is computed
         * from this value at snapshot time.
         */
        private volatile long sessionStartMillis;
        /** Set once the stored row is folded in; until then the counts are not totals and are never written. */
        private volatile boolean loaded;

        private PlayerStats(UUID uuid, String username, long sessionStartMillis)
        {
            this.uuid = uuid;
            this.username = username;
            this.sessionStartMillis = sessionStartMillis;
        }

        private long livePlaytimeMillis(long now)
        {
            // The clamp keeps a clock that steps backwards from lowering the total below the
            // stored baseline.
            return basePlaytimeMillis + Math.max(0, now - sessionStartMillis);
        }
    }

    public record StatSnapshot(UUID uuid, String username, int kills, int deaths,
                               long playtimeMillis, int timesSlept, int animalsBred)
    {
    }

    /**
     * Only online players are held here. Entries are added on join, removed on quit, and cleared
     * on shutdown.
     */
    private final ConcurrentHashMap<UUID, PlayerStats> online = new ConcurrentHashMap<>();

    /** Join reads and quit writes, chained on the main thread so each runs after the one before. */
    private CompletableFuture<Void> rowTasks = CompletableFuture.completedFuture(null);

    public StatsCache(FensaFenPlugin plugin)
    {
        this.plugin = plugin;
        this.dataSource = plugin.database().dataSource();
    }

    public void initialize()
    {
        // The schema must exist before handleJoin schedules reads. The loop gives entries to
        // players who were already online when this runs.
        initSchema();
        for (Player player : Bukkit.getOnlinePlayers())
        {
            handleJoin(player);
        }
    }

    private void initSchema()
    {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement())
        {
            // These column names must stay in step with StatMetric.column().
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS player_stats (
                        uuid VARCHAR(36) PRIMARY KEY,
                        username VARCHAR(16) NOT NULL,
                        kills INTEGER NOT NULL DEFAULT 0,
                        deaths INTEGER NOT NULL DEFAULT 0,
                        playtime BIGINT NOT NULL DEFAULT 0,
                        times_slept INTEGER NOT NULL DEFAULT 0,
                        animals_bred INTEGER NOT NULL DEFAULT 0
                    );
                    """);
        }
        catch (SQLException ex)
        {
            throw new IllegalStateException("Failed to initialize player_stats schema", ex);
        }
    }

    public void handleJoin(Player player)
    {
        UUID uuid = player.getUniqueId();
        // The entry goes in before the stored row is read, so kills and other events that fire
        // between join and the async read are still counted. The row is added on top afterwards.
        PlayerStats live = new PlayerStats(uuid, player.getName(), System.currentTimeMillis());
        online.put(uuid, live);

        rowTasks = rowTasks.thenRunAsync(() ->
        {
            // This read runs off the main thread, after any quit write queued before it. The fold
            // goes onto this session's entry even if the player has quit since, before its write.
            StatSnapshot stored = readRow(uuid);
            if (stored == null)
            {
                return; // DB error (already logged) -- the entry stays unloaded and is never written
            }
            // Credit the stored baseline onto whatever happened this
            // session — never overwrite live counts with the stored row,
            // which would wipe events that already fired since join.
            live.kills.addAndGet(stored.kills());
            live.deaths.addAndGet(stored.deaths());
            live.timesSlept.addAndGet(stored.timesSlept());
            live.animalsBred.addAndGet(stored.animalsBred());
            // Only the baseline grows. sessionStartMillis is left alone, so live time keeps
            // accruing from the join instant.
            live.basePlaytimeMillis += stored.playtimeMillis();
            live.loaded = true;
        }, task -> Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    public void handleQuit(Player player)
    {
        // Removing the entry first means later events for this uuid are dropped and later
        // auto-saves no longer include the player.
        PlayerStats stats = online.remove(player.getUniqueId());
        if (stats == null)
        {
            return;
        }
        // Playtime is measured to quit time; the snapshot is taken once the join's read has been
        // folded in, and only written if it was.
        long now = System.currentTimeMillis();
        rowTasks = rowTasks.thenRunAsync(() ->
        {
            if (stats.loaded)
            {
                upsert(snapshot(stats, now));
            }
        }, task -> Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    /**
     * Events for a uuid with no cache entry are dropped without any trace.
     */
    public void addKill(UUID uuid)
    {
        PlayerStats s = online.get(uuid);
        if (s != null)
        {
            s.kills.incrementAndGet();
        }
    }

    public void addDeath(UUID uuid)
    {
        PlayerStats s = online.get(uuid);
        if (s != null)
        {
            s.deaths.incrementAndGet();
        }
    }

    public void addSleep(UUID uuid)
    {
        PlayerStats s = online.get(uuid);
        if (s != null)
        {
            s.timesSlept.incrementAndGet();
        }
    }

    public void addBred(UUID uuid)
    {
        PlayerStats s = online.get(uuid);
        if (s != null)
        {
            s.animalsBred.incrementAndGet();
        }
    }

    /** Batch-writes every loaded online player's current stats in one transaction. Already-async caller. */
    public void autoSaveFlush()
    {
        batchUpsert(snapshotAll());
    }

    /** Synchronously writes every loaded online player's stats, then clears the cache. */
    public void shutdownFlush()
    {
        // The write finishes on the calling thread before the cache is emptied.
        batchUpsert(snapshotAll());
        online.clear();
    }

    private List<StatSnapshot> snapshotAll()
    {
        // A single timestamp is used so every snapshot in the batch measures playtime to the same
        // instant.
        long now = System.currentTimeMillis();
        List<StatSnapshot> snapshots = new ArrayList<>(online.size());
        for (PlayerStats stats : online.values())
        {
            if (stats.loaded)
            {
                snapshots.add(snapshot(stats, now));
            }
        }
        return snapshots;
    }

    private StatSnapshot snapshot(PlayerStats stats, long now)
    {
        // Each counter is read separately, so the values are not captured as one atomic set.
        return new StatSnapshot(stats.uuid, stats.username,
                stats.kills.get(), stats.deaths.get(), stats.livePlaytimeMillis(now),
                stats.timesSlept.get(), stats.animalsBred.get());
    }

    /** Live snapshot if this player is currently online, else null — costs one map lookup + atomic reads. */
    public StatSnapshot liveSnapshot(UUID uuid)
    {
        PlayerStats stats = online.get(uuid);
        return stats == null ? null : snapshot(stats, System.currentTimeMillis());
    }

    /**
     * Async DB lookup for a player's stored stats by name (case-insensitive).
     * Delivers the result, or null if none, on the server main thread.
     */
    public void snapshotByUsername(String username, Consumer<StatSnapshot> mainThreadCallback)
    {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
        {
            StatSnapshot result = readRowByUsername(username);
            // The callback receives null both when no row matches and when the lookup failed.
            Bukkit.getScheduler().runTask(plugin, () -> mainThreadCallback.accept(result));
        });
    }

    private StatSnapshot readRowByUsername(String username)
    {
        String sql = "SELECT uuid, username, kills, deaths, playtime, times_slept, animals_bred " +
                "FROM player_stats WHERE username = ? COLLATE NOCASE";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, username);
            try (ResultSet rs = statement.executeQuery())
            {
                if (!rs.next())
                {
                    return null;
                }
                return new StatSnapshot(
                        UUID.fromString(rs.getString("uuid")),
                        rs.getString("username"),
                        rs.getInt("kills"),
                        rs.getInt("deaths"),
                        rs.getLong("playtime"),
                        rs.getInt("times_slept"),
                        rs.getInt("animals_bred"));
            }
        }
        catch (SQLException ex)
        {
            plugin.getLogger().warning("[Stats] Failed to look up stats for '" + username + "': " + ex.getMessage());
            return null;
        }
    }

    private StatSnapshot readRow(UUID uuid)
    {
        String sql = "SELECT username, kills, deaths, playtime, times_slept, animals_bred " +
                "FROM player_stats WHERE uuid = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, uuid.toString());
            try (ResultSet rs = statement.executeQuery())
            {
                if (!rs.next())
                {
                    return new StatSnapshot(uuid, null, 0, 0, 0L, 0, 0); // new player: nothing stored yet
                }
                // The uuid comes from the argument, not from the row.
                return new StatSnapshot(uuid, rs.getString("username"),
                        rs.getInt("kills"), rs.getInt("deaths"), rs.getLong("playtime"),
                        rs.getInt("times_slept"), rs.getInt("animals_bred"));
            }
        }
        catch (SQLException ex)
        {
            plugin.getLogger().warning("[Stats] Failed to read stats for " + uuid + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Every column is overwritten with absolute values. Snapshots must therefore carry full totals
     * (stored baseline plus session), never deltas.
     */
    private static final String UPSERT_SQL = """
            INSERT INTO player_stats(uuid, username, kills, deaths, playtime, times_slept, animals_bred)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                username = excluded.username,
                kills = excluded.kills,
                deaths = excluded.deaths,
                playtime = excluded.playtime,
                times_slept = excluded.times_slept,
                animals_bred = excluded.animals_bred
            """;

    private static void bindUpsert(PreparedStatement statement, StatSnapshot s) throws SQLException
    {
        statement.setString(1, s.uuid().toString());
        statement.setString(2, s.username());
        statement.setInt(3, s.kills());
        statement.setInt(4, s.deaths());
        statement.setLong(5, s.playtimeMillis());
        statement.setInt(6, s.timesSlept());
        statement.setInt(7, s.animalsBred());
    }

    private void upsert(StatSnapshot s)
    {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(UPSERT_SQL))
        {
            bindUpsert(statement, s);
            statement.executeUpdate();
        }
        catch (SQLException ex)
        {
            plugin.getLogger().warning("[Stats] Failed to write stats for " + s.uuid() + ": " + ex.getMessage());
        }
    }

    /**
     * Single-transaction batch upsert used by both {@link #autoSaveFlush} and
     * {@link #shutdownFlush}. On failure the transaction is rolled back,
     * auto-commit is restored, and the failure is logged once for the whole
     * batch.
     */
    private void batchUpsert(List<StatSnapshot> snapshots)
    {
        // An empty list returns without opening a connection.
        if (snapshots.isEmpty())
        {
            return;
        }
        try (Connection connection = dataSource.getConnection())
        {
            // With auto-commit off, the whole batch commits or rolls back as one unit.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(UPSERT_SQL))
            {
                for (StatSnapshot s : snapshots)
                {
                    bindUpsert(statement, s);
                    statement.addBatch();
                }
                statement.executeBatch();
                connection.commit();
            }
            catch (SQLException ex)
            {
                // Roll back first, then rethrow so the outer catch logs the failure once for the
                // batch.
                connection.rollback();
                throw ex;
            }
            finally
            {
                // Auto-commit is restored on both the success and failure paths before the
                // connection is closed.
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException ex)
        {
            plugin.getLogger().warning("[Stats] Batch flush of " + snapshots.size()
                    + " player(s) failed (rolled back): " + ex.getMessage());
        }
    }
}
