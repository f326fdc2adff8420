/*
 * Keeps combat-log data in SQLite. It stores snapshot rows with inventory, armor and location
 * text, alert rows that point at a snapshot id, and two per-player marker tables for pending
 * deaths and location penalties. initializeSchema creates every table and index, so it has to run
 * before the other methods. Each method borrows its own connection from the data source, runs one
 * statement and closes it, so the only shared state is the data source. Schema failures surface as
 * IllegalStateException, and the other methods wrap SQLException in RuntimeException.
 */
package com.fensafen.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * SQLite implementation of {@link CombatLogDao}.
 *
 * <p>Snapshot and alert rows are linked by a foreign key with cascading delete.
 * Initialization enables {@code PRAGMA foreign_keys = ON} to enforce relational
 * integrity.</p>
 */
public final class SqliteCombatLogDao implements CombatLogDao {
    private final DataSource dataSource;

    /**
     * Only stores the source; no connection is opened until a method runs.
     */
    public SqliteCombatLogDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void initializeSchema() {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted snapshot, so an old alert's
        // snapshot_id never matches a newer snapshot.
        String snapshots = """
                CREATE TABLE IF NOT EXISTS combat_log_snapshots (
                    snapshot_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid VARCHAR(36) NOT NULL,
                    inventory_data TEXT NOT NULL,
                    armor_data TEXT NOT NULL,
                    death_location TEXT NOT NULL,
                    timestamp INTEGER NOT NULL
                );
                """;
        // ON DELETE CASCADE drops a snapshot's alerts when deleteSnapshot removes it, but only
        // while foreign-key enforcement is on for the connection doing the delete.
        String alerts = """
                CREATE TABLE IF NOT EXISTS combat_log_alerts (
                    alert_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid VARCHAR(36) NOT NULL,
                    player_name VARCHAR(16) NOT NULL,
                    snapshot_id INTEGER NOT NULL,
                    death_location TEXT NOT NULL,
                    timestamp INTEGER NOT NULL,
                    FOREIGN KEY(snapshot_id) REFERENCES combat_log_snapshots(snapshot_id) ON DELETE CASCADE
                );
                """;
        // The player_uuid primary key allows at most one marker per player, which the INSERT OR
        // REPLACE in the mark methods depends on.
        String pendingDeaths = """
                CREATE TABLE IF NOT EXISTS combat_log_pending_deaths (
                    player_uuid VARCHAR(36) PRIMARY KEY,
                    timestamp INTEGER NOT NULL
                );
                """;
        String locationPenalties = """
                CREATE TABLE IF NOT EXISTS combat_log_penalties (
                    player_uuid VARCHAR(36) PRIMARY KEY,
                    timestamp INTEGER NOT NULL
                );
                """;
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON;");
            statement.execute(snapshots);
            statement.execute(alerts);
            statement.execute(pendingDeaths);
            statement.execute(locationPenalties);
            // The (player_uuid, timestamp DESC) index matches the WHERE and ORDER BY of
            // findLatestSnapshot, so the newest row for a player can be read from the index.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_combat_log_snapshots_player ON combat_log_snapshots(player_uuid, timestamp DESC);");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_combat_log_alerts_player ON combat_log_alerts(player_uuid, timestamp DESC);");
        } catch (SQLException ex) {
            // A schema failure is fatal, so it is reported as IllegalStateException rather than
            // the RuntimeException used by the per-row methods.
            throw new IllegalStateException("Failed to initialize combat log schema", ex);
        }
    }

    @Override
    public void markPendingDeath(UUID playerUuid, long timestamp) {
        // Marking again replaces the row and its timestamp, so two marks followed by two consume
        // calls give true, then false.
        String sql = "INSERT OR REPLACE INTO combat_log_pending_deaths(player_uuid, timestamp) VALUES (?, ?)";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setLong(2, timestamp);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("markPendingDeath failed", ex);
        }
    }

    @Override
    public boolean consumePendingDeath(UUID playerUuid) {
        // The DELETE both reads and clears the marker in one statement: an affected row count
        // above zero means a marker existed, and a repeated call returns false.
        String sql = "DELETE FROM combat_log_pending_deaths WHERE player_uuid = ?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("consumePendingDeath failed", ex);
        }
    }

    @Override
    public void markLocationPenalty(UUID playerUuid, long timestamp) {
        // Same replace-on-conflict rule as the pending-death marker, kept in its own table so the
        // two markers are set and consumed independently.
        String sql = "INSERT OR REPLACE INTO combat_log_penalties(player_uuid, timestamp) VALUES (?, ?)";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setLong(2, timestamp);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("markLocationPenalty failed", ex);
        }
    }

    @Override
    public boolean consumeLocationPenalty(UUID playerUuid) {
        // Returns true only for the call that actually removed the penalty row.
        String sql = "DELETE FROM combat_log_penalties WHERE player_uuid = ?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("consumeLocationPenalty failed", ex);
        }
    }

    @Override
    public long insertSnapshot(UUID playerUuid, String inventoryData, String armorData, String deathLocation, long timestamp) {
        String sql = "INSERT INTO combat_log_snapshots(player_uuid, inventory_data, armor_data, death_location, timestamp) VALUES (?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS makes the new snapshot_id available, and the caller passes it on
        // to insertAlert.
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, playerUuid.toString());
            statement.setString(2, inventoryData);
            statement.setString(3, armorData);
            statement.setString(4, deathLocation);
            statement.setLong(5, timestamp);
            statement.executeUpdate();

            try (ResultSet rs = statement.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            // Thrown inside the try block, so it is caught below and reaches the caller as the
            // same "insertSnapshot failed" RuntimeException as any other SQL error.
            throw new SQLException("No combat snapshot id returned");
        } catch (SQLException ex) {
            throw new RuntimeException("insertSnapshot failed", ex);
        }
    }

    @Override
    public void insertAlert(UUID playerUuid, String playerName, long snapshotId, String deathLocation, long timestamp) {
        // With foreign keys enforced, a snapshotId that does not exist in combat_log_snapshots
        // makes this insert fail.
        String sql = "INSERT INTO combat_log_alerts(player_uuid, player_name, snapshot_id, death_location, timestamp) VALUES (?, ?, ?, ?, ?)";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setString(2, playerName);
            statement.setLong(3, snapshotId);
            statement.setString(4, deathLocation);
            statement.setLong(5, timestamp);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("insertAlert failed", ex);
        }
    }

    @Override
    public Optional<CombatLogSnapshotRecord> findLatestSnapshot(UUID playerUuid) {
        // snapshot_id DESC breaks ties: if snapshots 4 and 7 share timestamp 1000, snapshot 7, the
        // later insert, is returned.
        String sql = "SELECT snapshot_id, player_uuid, inventory_data, armor_data, death_location, timestamp FROM combat_log_snapshots WHERE player_uuid = ? ORDER BY timestamp DESC, snapshot_id DESC LIMIT 1";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new CombatLogSnapshotRecord(
                        rs.getLong("snapshot_id"),
                        UUID.fromString(rs.getString("player_uuid")),
                        rs.getString("inventory_data"),
                        rs.getString("armor_data"),
                        rs.getString("death_location"),
                        rs.getLong("timestamp")
                ));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findLatestSnapshot failed", ex);
        }
    }

    @Override
    public boolean deleteSnapshot(long snapshotId) {
        String sql = "DELETE FROM combat_log_snapshots WHERE snapshot_id = ?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, snapshotId);
            // Returns false when no row had this id; the snapshot's alert rows are removed through
            // the cascade rule.
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("deleteSnapshot failed", ex);
        }
    }
}
