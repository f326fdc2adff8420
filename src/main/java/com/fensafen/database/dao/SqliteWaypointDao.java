package com.fensafen.database.dao;

import com.fensafen.module.waypoint.Waypoint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * SQLite storage for persistent waypoints, one row per owner and name. Names are compared without
 * case, as the waypoint manager matches them. Each method takes its own connection from the data
 * source and closes it before returning. Any SQLException is rethrown unchecked with the method
 * name as its message.
 */
public final class SqliteWaypointDao implements WaypointDao {

    private final DataSource dataSource;

    public SqliteWaypointDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void initializeSchema() {
        String waypoints = """
            CREATE TABLE IF NOT EXISTS waypoints (
                owner_uuid VARCHAR(36) NOT NULL,
                name TEXT NOT NULL COLLATE NOCASE,
                world TEXT NOT NULL,
                x REAL NOT NULL,
                y REAL NOT NULL,
                z REAL NOT NULL,
                PRIMARY KEY(owner_uuid, name)
            );
            """;
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(waypoints);
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to initialize waypoints schema", ex);
        }
    }

    /** Replaces the owner's waypoint of that name (in any case), which then takes this name's case. */
    @Override
    public void upsert(UUID ownerUuid, String world, String name, double x, double y, double z) {
        String sql = "INSERT OR REPLACE INTO waypoints(owner_uuid, name, world, x, y, z) VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ownerUuid.toString());
            statement.setString(2, name);
            statement.setString(3, world);
            statement.setDouble(4, x);
            statement.setDouble(5, y);
            statement.setDouble(6, z);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("upsert failed", ex);
        }
    }

    @Override
    public boolean delete(UUID ownerUuid, String name) {
        String sql = "DELETE FROM waypoints WHERE owner_uuid = ? AND name = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ownerUuid.toString());
            statement.setString(2, name);
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("delete failed", ex);
        }
    }

    /** The owner's waypoints by name; all persistent (expiresAt 0). */
    @Override
    public List<Waypoint> listByOwner(UUID ownerUuid) {
        String sql = "SELECT name, world, x, y, z FROM waypoints WHERE owner_uuid = ? ORDER BY name";
        List<Waypoint> waypoints = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ownerUuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    waypoints.add(new Waypoint(ownerUuid, rs.getString("name"), rs.getString("world"),
                            rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), 0L));
                }
            }
            return waypoints;
        } catch (SQLException ex) {
            throw new RuntimeException("listByOwner failed", ex);
        }
    }
}
