/*
 * Stores teams, their members and the wars between teams in SQLite tables reached through a JDBC
 * DataSource, and turns rows into TeamRecord and TeamMemberRecord values. initializeSchema creates
 * the teams, team_members and team_wars tables and adds any newer teams columns to older
 * databases, so it runs before the other methods. Every public method opens its own connection,
 * runs one or a few prepared statements, closes everything and wraps any SQLException in an
 * unchecked exception. Membership is keyed by player UUID, so a player belongs to at most one
 * team. Each war is one row keyed by the ordered pair of team ids.
 */
package com.fensafen.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

public final class SqliteTeamsDao implements TeamsDao {

    /**
     * Source of connections. Every call gets a fresh connection and closes it before returning, so
     * no connection or statement is held between calls.
     */
    private final DataSource dataSource;

    public SqliteTeamsDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void initializeSchema() {
        // team_name is unique ignoring case, so "Red" and "red" cannot both exist. leader_uuid is
        // unique, so one player leads at most one team. Inserting a duplicate of either makes the
        // statement throw.
        String teams = """
            CREATE TABLE IF NOT EXISTS teams (
                team_id INTEGER PRIMARY KEY AUTOINCREMENT,
                team_name VARCHAR(32) NOT NULL UNIQUE COLLATE NOCASE,
                leader_uuid VARCHAR(36) NOT NULL UNIQUE,
                friendly_fire INTEGER NOT NULL DEFAULT 0,
                -- Reserved for future DiscordSRV/Bot synchronization.
                discord_role_id TEXT NULL,
                -- MiniMessage / Unicode logo shown in place of the [TeamName] bracket.
                logo TEXT NULL,
                -- Base64 of a serialized banner ItemStack, applied to crafted shields.
                banner_data TEXT NULL,
                -- Base64 of a small square PNG, rendered client-side above teammates' heads.
                logo_image TEXT NULL,
                -- MiniMessage colour name for the team tag/nametag (e.g. red, aqua, light_purple).
                color TEXT NOT NULL DEFAULT 'gray'
            );
            """;
        // player_uuid is unique across the whole table. That limits each player to one team and
        // lets addMember move a player with INSERT OR REPLACE.
        String members = """
            CREATE TABLE IF NOT EXISTS team_members (
                player_uuid VARCHAR(36) NOT NULL UNIQUE,
                team_id INTEGER NOT NULL,
                FOREIGN KEY(team_id) REFERENCES teams(team_id) ON DELETE CASCADE
            );
            """;
        // A war between two teams, stored as an ordered pair (low < high) so each
        // pair of teams has a single row.
        String wars = """
            CREATE TABLE IF NOT EXISTS team_wars (
                team_low INTEGER NOT NULL,
                team_high INTEGER NOT NULL,
                PRIMARY KEY(team_low, team_high),
                FOREIGN KEY(team_low) REFERENCES teams(team_id) ON DELETE CASCADE,
                FOREIGN KEY(team_high) REFERENCES teams(team_id) ON DELETE CASCADE
            );
            """;
        // Lookup indexes: team name, leader, and roster by team.
        String teamNameIndex = "CREATE INDEX IF NOT EXISTS idx_teams_name ON teams(team_name);";
        String leaderIndex = "CREATE INDEX IF NOT EXISTS idx_teams_leader ON teams(leader_uuid);";
        String memberIndex = "CREATE INDEX IF NOT EXISTS idx_team_members_team ON team_members(team_id);";

        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // Database does not enforce ON DELETE CASCADE unless FK pragma is active.
            statement.execute("PRAGMA foreign_keys = ON;");
            // Tables go in before the indexes that refer to them. Each CREATE uses IF NOT EXISTS,
            // so on a database that already has the object the statement does nothing, and the
            // method can run on every start.
            statement.execute(teams);
            statement.execute(members);
            statement.execute(wars);
            statement.execute(teamNameIndex);
            statement.execute(leaderIndex);
            statement.execute(memberIndex);

            // Non-destructive upgrades for databases created by older versions.
            addColumnIfMissing(statement, "logo", "TEXT NULL");
            addColumnIfMissing(statement, "banner_data", "TEXT NULL");
            addColumnIfMissing(statement, "logo_image", "TEXT NULL");
            // color carries its DEFAULT here because SQLite only accepts ADD COLUMN of a NOT NULL
            // column when it has a non-null default. Rows that already exist then read as 'gray'.
            addColumnIfMissing(statement, "color", "TEXT NOT NULL DEFAULT 'gray'");
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to initialize teams schema", ex);
        }
    }

    /**
     * Adds one column to teams and treats SQLite's "duplicate column name" error as meaning the
     * column already exists; any other error is rethrown. On a fresh database every call takes the
     * error path, because CREATE TABLE already declared these columns.
     */
    private void addColumnIfMissing(Statement statement, String column, String definition)
            throws SQLException {
        try {
            statement.execute("ALTER TABLE teams ADD COLUMN " + column + " " + definition);
        } catch (SQLException ex) {
            // A null message becomes empty, so the exception is rethrown instead of causing a
            // NullPointerException. Lowercasing makes the match independent of the message's
            // casing.
            String message = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase();
            if (!message.contains("duplicate column name")) {
                throw ex;
            }
        }
    }

    /**
     * Inserts the team row, reads its generated id and adds the leader to team_members on the same
     * connection, so the leader is listed as the team's first member. A name that clashes
     * case-insensitively with an existing team, or a leader who already leads one, fails the
     * insert and surfaces as a RuntimeException. A leader who was a member of another team is
     * moved by the INSERT OR REPLACE in addMember.
     */
    @Override
    public TeamRecord createTeam(String teamName, UUID leaderUuid, boolean friendlyFire, String discordRoleId) {
        String sql = "INSERT INTO teams(team_name, leader_uuid, friendly_fire, discord_role_id) VALUES (?, ?, ?, ?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, teamName);
            statement.setString(2, leaderUuid.toString());
            statement.setInt(3, friendlyFire ? 1 : 0);
            statement.setString(4, discordRoleId);
            statement.executeUpdate();
            long teamId = readGeneratedTeamId(statement);
            addMember(connection, teamId, leaderUuid);
            // Optional fields are null and color is "gray", matching the column defaults, so the
            // returned record matches what findTeamById reads back.
            return new TeamRecord(teamId, teamName, leaderUuid, friendlyFire, discordRoleId, null, null, null, "gray");
        } catch (SQLException ex) {
            throw new RuntimeException("createTeam failed", ex);
        }
    }

    @Override
    public Optional<TeamRecord> findTeamById(long teamId) {
        String sql = "SELECT team_id, team_name, leader_uuid, friendly_fire, discord_role_id, logo, banner_data, logo_image, color FROM teams WHERE team_id = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, teamId);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapTeam(rs));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findTeamById failed", ex);
        }
    }

    @Override
    public Optional<TeamRecord> findTeamByName(String teamName) {
        // COLLATE NOCASE makes the lookup case-insensitive, so "RED" finds a team stored as "Red".
        // The name's UNIQUE NOCASE constraint keeps the result to one row.
        String sql = "SELECT team_id, team_name, leader_uuid, friendly_fire, discord_role_id, logo, banner_data, logo_image, color FROM teams WHERE team_name = ? COLLATE NOCASE";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, teamName);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapTeam(rs));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findTeamByName failed", ex);
        }
    }

    @Override
    public Optional<TeamRecord> findTeamByLeader(UUID leaderUuid) {
        String sql = "SELECT team_id, team_name, leader_uuid, friendly_fire, discord_role_id, logo, banner_data, logo_image, color FROM teams WHERE leader_uuid = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, leaderUuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapTeam(rs));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findTeamByLeader failed", ex);
        }
    }

    /**
     * player_uuid is unique in team_members, so the join yields at most one team. A player with no
     * membership row gives an empty result.
     */
    @Override
    public Optional<TeamRecord> findTeamByMember(UUID playerUuid) {
        String sql = """
            SELECT t.team_id, t.team_name, t.leader_uuid, t.friendly_fire, t.discord_role_id, t.logo, t.banner_data, t.logo_image, t.color
            FROM teams t
            INNER JOIN team_members m ON m.team_id = t.team_id
            WHERE m.player_uuid = ?
            """;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapTeam(rs));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findTeamByMember failed", ex);
        }
    }

    @Override
    public List<TeamRecord> listTeams() {
        // Sorted by name ignoring case, so the order is alpha, Beta, gamma rather than the binary
        // order Beta, alpha, gamma.
        String sql = "SELECT team_id, team_name, leader_uuid, friendly_fire, discord_role_id, logo, banner_data, logo_image, color FROM teams ORDER BY team_name COLLATE NOCASE ASC";
        List<TeamRecord> teams = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                teams.add(mapTeam(rs));
            }
            return teams;
        } catch (SQLException ex) {
            throw new RuntimeException("listTeams failed", ex);
        }
    }

    @Override
    public List<TeamMemberRecord> listMembers(long teamId) {
        // rowid order is insertion order, so members come back in the order they joined. A player
        // re-added through INSERT OR REPLACE gets a new row and moves to the end.
        String sql = "SELECT player_uuid, team_id FROM team_members WHERE team_id = ? ORDER BY rowid ASC";
        List<TeamMemberRecord> members = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, teamId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    members.add(new TeamMemberRecord(
                        UUID.fromString(rs.getString("player_uuid")),
                        rs.getLong("team_id")
                    ));
                }
            }
            return members;
        } catch (SQLException ex) {
            throw new RuntimeException("listMembers failed", ex);
        }
    }

    /**
     * Opens a connection for the shared insert below, which createTeam also uses on its own
     * connection.
     */
    @Override
    public boolean addMember(long teamId, UUID playerUuid) {
        try (Connection connection = dataSource.getConnection()) {
            return addMember(connection, teamId, playerUuid);
        } catch (SQLException ex) {
            throw new RuntimeException("addMember failed", ex);
        }
    }

    /**
     * Because player_uuid is unique, INSERT OR REPLACE deletes any existing row for the player
     * before inserting. Adding a player who is in team 3 to team 5 therefore moves them and
     * returns true. It also returns true when a player is re-added to their current team, since a
     * row is still written.
     */
    private boolean addMember(Connection connection, long teamId, UUID playerUuid) throws SQLException {
        String sql = "INSERT OR REPLACE INTO team_members(player_uuid, team_id) VALUES (?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setLong(2, teamId);
            return statement.executeUpdate() > 0;
        }
    }

    /**
     * Removes the player from whatever team they are in. It returns false when they had no
     * membership row.
     */
    @Override
    public boolean removeMember(UUID playerUuid) {
        String sql = "DELETE FROM team_members WHERE player_uuid = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("removeMember failed", ex);
        }
    }

    /**
     * Deletes only when the player is in the given team. With a stale team id the player stays in
     * place and the method returns false.
     */
    @Override
    public boolean removeTeamMember(UUID playerUuid, long teamId) {
        String sql = "DELETE FROM team_members WHERE player_uuid = ? AND team_id = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setLong(2, teamId);
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("removeTeamMember failed", ex);
        }
    }

    /**
     * Changes only the teams row and leaves team_members as it is. leader_uuid is unique, so
     * naming a player who already leads another team throws.
     */
    @Override
    public boolean updateLeader(long teamId, UUID leaderUuid) {
        String sql = "UPDATE teams SET leader_uuid = ? WHERE team_id = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, leaderUuid.toString());
            statement.setLong(2, teamId);
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("updateLeader failed", ex);
        }
    }

    @Override
    public boolean updateFriendlyFire(long teamId, boolean friendlyFire) {
        String sql = "UPDATE teams SET friendly_fire = ? WHERE team_id = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Stored as 1 or 0. mapTeam reads only 1 as true.
            statement.setInt(1, friendlyFire ? 1 : 0);
            statement.setLong(2, teamId);
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("updateFriendlyFire failed", ex);
        }
    }

    /**
     * Passing null writes SQL NULL and clears the logo. The banner and logo image setters below
     * behave the same way.
     */
    @Override
    public boolean updateLogo(long teamId, String logo) {
        return updateNullableColumn("UPDATE teams SET logo = ? WHERE team_id = ?", logo, teamId);
    }

    @Override
    public boolean updateBanner(long teamId, String bannerData) {
        return updateNullableColumn("UPDATE teams SET banner_data = ? WHERE team_id = ?", bannerData, teamId);
    }

    @Override
    public boolean updateLogoImage(long teamId, String logoImage) {
        return updateNullableColumn("UPDATE teams SET logo_image = ? WHERE team_id = ?", logoImage, teamId);
    }

    /**
     * color is declared NOT NULL, so this setter needs a non-null value. A blank string is stored
     * as given but read back as "gray" by coalesceColor.
     */
    @Override
    public boolean updateColor(long teamId, String color) {
        return updateNullableColumn("UPDATE teams SET color = ? WHERE team_id = ?", color, teamId);
    }

    /**
     * Shared by the four column setters. It binds the value, with null allowed by setString, and
     * the team id, and returns false when no team has that id.
     */
    private boolean updateNullableColumn(String sql, String value, long teamId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            statement.setLong(2, teamId);
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("update column failed", ex);
        }
    }

    @Override
    public boolean disbandTeam(long teamId) {
        String deleteWars = "DELETE FROM team_wars WHERE team_low = ? OR team_high = ?";
        String deleteMembers = "DELETE FROM team_members WHERE team_id = ?";
        String deleteTeam = "DELETE FROM teams WHERE team_id = ?";
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement wars = connection.prepareStatement(deleteWars);
                 PreparedStatement members = connection.prepareStatement(deleteMembers);
                 PreparedStatement team = connection.prepareStatement(deleteTeam)) {
                wars.setLong(1, teamId);
                wars.setLong(2, teamId);
                wars.executeUpdate();

                members.setLong(1, teamId);
                members.executeUpdate();

                team.setLong(1, teamId);
                boolean removed = team.executeUpdate() > 0;
                connection.commit();
                return removed;
            } catch (SQLException ex) {
                connection.rollback();
                throw ex;
            } finally {
                // Restores auto-commit before the connection is closed, whether the transaction
                // committed or rolled back.
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw new RuntimeException("disbandTeam failed", ex);
        }
    }

    /**
     * Normalizing to (low, high) means toggleWar(7, 3) and toggleWar(3, 7) both address row (3,
     * 7). The method checks for that row, then deletes it if present or inserts it if absent.
     */
    @Override
    public boolean toggleWar(long teamA, long teamB) {
        long low = Math.min(teamA, teamB);
        long high = Math.max(teamA, teamB);
        String exists = "SELECT 1 FROM team_wars WHERE team_low = ? AND team_high = ?";
        String insert = "INSERT INTO team_wars(team_low, team_high) VALUES (?, ?)";
        String delete = "DELETE FROM team_wars WHERE team_low = ? AND team_high = ?";
        try (Connection connection = dataSource.getConnection()) {
            boolean alreadyAtWar;
            try (PreparedStatement check = connection.prepareStatement(exists)) {
                check.setLong(1, low);
                check.setLong(2, high);
                try (ResultSet rs = check.executeQuery()) {
                    alreadyAtWar = rs.next();
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(alreadyAtWar ? delete : insert)) {
                statement.setLong(1, low);
                statement.setLong(2, high);
                statement.executeUpdate();
            }
            // Returns the NEW state: true if they are now at war.
            return !alreadyAtWar;
        } catch (SQLException ex) {
            throw new RuntimeException("toggleWar failed", ex);
        }
    }

    /**
     * INSERT OR IGNORE skips the primary-key conflict for an existing pair, so executeUpdate
     * returns 0 and the method returns false. It returns true only when a new war row was written,
     * and unlike toggleWar it never ends a war.
     */
    @Override
    public boolean declareWarIfAbsent(long teamA, long teamB) {
        long low = Math.min(teamA, teamB);
        long high = Math.max(teamA, teamB);
        String sql = "INSERT OR IGNORE INTO team_wars(team_low, team_high) VALUES (?, ?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, low);
            statement.setLong(2, high);
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("declareWarIfAbsent failed", ex);
        }
    }

    /**
     * Each matching row has the given team on one side, and the other side is the enemy. For
     * teamId 7, rows (3, 7) and (7, 9) give [3, 9].
     */
    @Override
    public List<Long> listWarEnemies(long teamId) {
        String sql = "SELECT team_low, team_high FROM team_wars WHERE team_low = ? OR team_high = ?";
        List<Long> enemies = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, teamId);
            statement.setLong(2, teamId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    long low = rs.getLong("team_low");
                    long high = rs.getLong("team_high");
                    enemies.add(low == teamId ? high : low);
                }
            }
            return enemies;
        } catch (SQLException ex) {
            throw new RuntimeException("listWarEnemies failed", ex);
        }
    }

    /**
     * Each element is a two-long array {low, high} with low no greater than high, as written by
     * toggleWar and declareWarIfAbsent.
     */
    @Override
    public List<long[]> listAllWars() {
        String sql = "SELECT team_low, team_high FROM team_wars";
        List<long[]> wars = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                wars.add(new long[]{rs.getLong("team_low"), rs.getLong("team_high")});
            }
            return wars;
        } catch (SQLException ex) {
            throw new RuntimeException("listAllWars failed", ex);
        }
    }

    @Override
    public int countMembers(long teamId) {
        String sql = "SELECT COUNT(*) FROM team_members WHERE team_id = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, teamId);
            try (ResultSet rs = statement.executeQuery()) {
                // COUNT(*) always returns one row, 0 for a team with no members, so the fallback
                // only guards an empty result set.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("countMembers failed", ex);
        }
    }

    /**
     * Reads only team_members and skips the join in findTeamByMember when just the id is wanted.
     */
    @Override
    public Optional<Long> findTeamIdByMember(UUID playerUuid) {
        String sql = "SELECT team_id FROM team_members WHERE player_uuid = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? Optional.of(rs.getLong("team_id")) : Optional.empty();
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findTeamIdByMember failed", ex);
        }
    }

    /**
     * Uses the same case-insensitive match as findTeamByName but returns only the id.
     */
    @Override
    public Optional<Long> findTeamIdByName(String teamName) {
        String sql = "SELECT team_id FROM teams WHERE team_name = ? COLLATE NOCASE";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, teamName);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? Optional.of(rs.getLong("team_id")) : Optional.empty();
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findTeamIdByName failed", ex);
        }
    }

    /**
     * Reads the key generated by the insert that was just executed. An insert that produced no key
     * becomes an SQLException, which createTeam wraps.
     */
    private long readGeneratedTeamId(PreparedStatement statement) throws SQLException {
        try (ResultSet rs = statement.getGeneratedKeys()) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        throw new SQLException("No generated team id returned");
    }

    /**
     * Expects a row that selects all nine teams columns by name. friendly_fire counts as on only
     * when it equals 1. A leader_uuid that is not a valid UUID string makes UUID.fromString throw
     * IllegalArgumentException, which is not wrapped.
     */
    private TeamRecord mapTeam(ResultSet rs) throws SQLException {
        return new TeamRecord(
            rs.getLong("team_id"),
            rs.getString("team_name"),
            UUID.fromString(rs.getString("leader_uuid")),
            rs.getInt("friendly_fire") == 1,
            rs.getString("discord_role_id"),
            rs.getString("logo"),
            rs.getString("banner_data"),
            rs.getString("logo_image"),
            coalesceColor(rs.getString("color"))
        );
    }

    /**
     * Null or blank values such as "" or "  " become "gray", so callers always get a non-blank
     * colour name.
     */
    private String coalesceColor(String color) {
        return color == null || color.isBlank() ? "gray" : color;
    }
}
