/*
 * Holds one membership row: a player's UUID and their team's id.
 */
package com.fensafen.database.dao;

import java.util.UUID;

public record TeamMemberRecord(
    UUID playerUuid,
    long teamId
) {
}
