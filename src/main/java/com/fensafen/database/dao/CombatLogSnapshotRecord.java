/*
 * Holds one combat-log snapshot row, built by findLatestSnapshot from its selected columns.
 */
package com.fensafen.database.dao;

import java.util.UUID;

public record CombatLogSnapshotRecord(
        long snapshotId,
        UUID playerUuid,
        String inventoryData,
        String armorData,
        String deathLocation,
        long timestamp
) {
}
