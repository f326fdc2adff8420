/*
 * Pairs a team record with its full member list; memberCount is the list's size and isLeader
 * compares the given UUID with the team's leader UUID.
 */
package com.fensafen.module.teams.model;

import com.fensafen.database.dao.TeamMemberRecord;
import com.fensafen.database.dao.TeamRecord;

import java.util.List;
import java.util.UUID;

/** A team record joined with its full roster. */
public record TeamDetails(TeamRecord team, List<TeamMemberRecord> members) {

    public int memberCount() {
        return members.size();
    }

    public boolean isLeader(UUID playerUuid) {
        return team.leaderUuid().equals(playerUuid);
    }
}
