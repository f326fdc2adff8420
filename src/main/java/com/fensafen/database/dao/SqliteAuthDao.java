package com.fensafen.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * SQLite storage for auth accounts, sessions and cached premium lookups, over the tables
 * DatabaseManager.createSchema creates. Each method takes its own connection from the data source
 * and closes it before returning. Any SQLException is rethrown unchecked with the method name as
 * its message.
 */
public final class SqliteAuthDao implements AuthDao {

    private final DataSource dataSource;

    public SqliteAuthDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * player_name is COLLATE NOCASE, so "steve" finds the account stored as "Steve".
     */
    @Override
    public Optional<AuthAccountRecord> findAccount(String playerName) {
        String sql = "SELECT player_name, password_hash, last_ip, last_login, premium FROM auth_accounts WHERE player_name = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerName);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                long lastLogin = rs.getLong("last_login");
                // getLong reads SQL NULL as 0, so wasNull tells a missing login apart.
                Long lastLoginOrNull = rs.wasNull() ? null : lastLogin;
                return Optional.of(new AuthAccountRecord(
                    rs.getString("player_name"),
                    rs.getString("password_hash"),
                    rs.getString("last_ip"),
                    lastLoginOrNull,
                    rs.getInt("premium") == 1
                ));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findAccount failed", ex);
        }
    }

    /**
     * OR IGNORE skips the insert when the name exists in any letter case, so the result is true
     * only for a new account. last_login stays NULL until the first login.
     */
    @Override
    public boolean createAccount(String playerName, String passwordHash, String ipAddress) {
        String sql = "INSERT OR IGNORE INTO auth_accounts(player_name, password_hash, created_at, last_ip) VALUES (?, ?, ?, ?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerName);
            statement.setString(2, passwordHash);
            statement.setLong(3, System.currentTimeMillis());
            statement.setString(4, ipAddress);
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("createAccount failed", ex);
        }
    }

    /**
     * Does nothing when no account has this name.
     */
    @Override
    public void updateLastLogin(String playerName, String ipAddress, long loginTimestamp) {
        String sql = "UPDATE auth_accounts SET last_ip = ?, last_login = ? WHERE player_name = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ipAddress);
            statement.setLong(2, loginTimestamp);
            statement.setString(3, playerName);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("updateLastLogin failed", ex);
        }
    }

    /**
     * Counts by last_ip, so an account is counted under the address it last logged in from.
     */
    @Override
    public int countAccountsByIp(String ipAddress) {
        String sql = "SELECT COUNT(*) FROM auth_accounts WHERE last_ip = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ipAddress);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("countAccountsByIp failed", ex);
        }
    }

    /**
     * A session whose expires_at is at or before nowMillis is treated as absent.
     */
    @Override
    public Optional<SessionRecord> findSession(String playerName, String ipAddress, long nowMillis) {
        String sql = "SELECT player_name, ip, expires_at FROM auth_sessions WHERE player_name = ? AND ip = ? AND expires_at > ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerName);
            statement.setString(2, ipAddress);
            statement.setLong(3, nowMillis);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new SessionRecord(
                    rs.getString("player_name"),
                    rs.getString("ip"),
                    rs.getLong("expires_at")
                ));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findSession failed", ex);
        }
    }

    /**
     * One row per name and IP pair; an existing row only has its expiry replaced.
     */
    @Override
    public void upsertSession(String playerName, String ipAddress, long expiresAtMillis) {
        String sql = """
            INSERT INTO auth_sessions(player_name, ip, expires_at) VALUES (?, ?, ?)
            ON CONFLICT(player_name, ip) DO UPDATE SET expires_at = excluded.expires_at
            """;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerName);
            statement.setString(2, ipAddress);
            statement.setLong(3, expiresAtMillis);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("upsertSession failed", ex);
        }
    }

    /**
     * Removes exactly the rows findSession no longer returns.
     */
    @Override
    public void purgeExpiredSessions(long nowMillis) {
        String sql = "DELETE FROM auth_sessions WHERE expires_at <= ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, nowMillis);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("purgeExpiredSessions failed", ex);
        }
    }

    /**
     * A NULL premium_uuid maps to a null UUID. A malformed stored UUID makes UUID.fromString
     * throw.
     */
    @Override
    public Optional<PremiumCacheRecord> findPremiumCache(String playerName) {
        String sql = "SELECT player_name, premium, premium_uuid, checked_at FROM premium_cache WHERE player_name = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerName);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                String premiumUuid = rs.getString("premium_uuid");
                return Optional.of(new PremiumCacheRecord(
                    rs.getString("player_name"),
                    rs.getInt("premium") == 1,
                    premiumUuid == null ? null : UUID.fromString(premiumUuid),
                    rs.getLong("checked_at")
                ));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findPremiumCache failed", ex);
        }
    }

    /**
     * premiumUuid is stored as given and may be null. An existing row keeps its stored name and
     * has the other columns replaced.
     */
    @Override
    public void upsertPremiumCache(String playerName, boolean premium, String premiumUuid, long checkedAtMillis) {
        String sql = """
            INSERT INTO premium_cache(player_name, premium, premium_uuid, checked_at) VALUES (?, ?, ?, ?)
            ON CONFLICT(player_name) DO UPDATE SET
                premium = excluded.premium,
                premium_uuid = excluded.premium_uuid,
                checked_at = excluded.checked_at
            """;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerName);
            statement.setInt(2, premium ? 1 : 0);
            statement.setString(3, premiumUuid);
            statement.setLong(4, checkedAtMillis);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("upsertPremiumCache failed", ex);
        }
    }
}
