/*
 * Declares the storage operations for teams, their members and the wars between teams, passing
 * TeamRecord and TeamMemberRecord values to and from callers. Lookups return an empty Optional
 * when nothing matches.
 */
package com.fensafen.database.dao;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface TeamsDao {

    void initializeSchema();

    TeamRecord createTeam(String teamName, UUID leaderUuid, boolean friendlyFire, String discordRoleId);

    Optional<TeamRecord> findTeamById(long teamId);

    Optional<TeamRecord> findTeamByName(String teamName);

    Optional<TeamRecord> findTeamByLeader(UUID leaderUuid);

    Optional<TeamRecord> findTeamByMember(UUID playerUuid);

    List<TeamRecord> listTeams();

    List<TeamMemberRecord> listMembers(long teamId);

    /**
     * In SqliteTeamsDao a player already in another team is moved, because a player holds one
     * membership.
     */
    boolean addMember(long teamId, UUID playerUuid);

    boolean removeMember(UUID playerUuid);

    boolean removeTeamMember(UUID playerUuid, long teamId);

    boolean updateLeader(long teamId, UUID leaderUuid);

    boolean updateFriendlyFire(long teamId, boolean friendlyFire);

    boolean updateLogo(long teamId, String logo);

    boolean updateBanner(long teamId, String bannerData);

    boolean updateLogoImage(long teamId, String logoImage);

    boolean updateColor(long teamId, String color);

    boolean disbandTeam(long teamId);

    /**
     * Returns the state after the change: true when the two teams are now at war.
     */
    boolean toggleWar(long teamA, long teamB);

    boolean declareWarIfAbsent(long teamA, long teamB);

    List<Long> listWarEnemies(long teamId);

    /**
     * Each array is one war as {lower team id, higher team id}.
     */
    List<long[]> listAllWars();

    int countMembers(long teamId);

    Optional<Long> findTeamIdByMember(UUID playerUuid);

    Optional<Long> findTeamIdByName(String teamName);
}
