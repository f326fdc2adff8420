/*
 * Holds one teams row; unset optional fields are null, and color falls back to gray.
 */
package com.fensafen.database.dao;

import java.util.UUID;

public record TeamRecord(
    long teamId,
    String teamName,
    UUID leaderUuid,
    boolean friendlyFire,
    String discordRoleId,
    String logo,
    String bannerData,
    String logoImage,
    String color
) {
}
