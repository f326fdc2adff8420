package com.fensafen.database.dao;

import java.util.Optional;
import java.util.UUID;

/**
 * DAO for storing combat-log inventory snapshots and alert entries.
 */
public interface CombatLogDao {
    /** Creates tables used by the combat log module. */
    void initializeSchema();

    /** Stores a pending-death marker for the player. */
    void markPendingDeath(UUID playerUuid, long timestamp);

    /** Returns {@code true} when a pending-death marker existed and was consumed. */
    boolean consumePendingDeath(UUID playerUuid);

    /** Stores a location-penalty marker for the player. */
    void markLocationPenalty(UUID playerUuid, long timestamp);

    /** Returns {@code true} when a location-penalty marker existed and was consumed. */
    boolean consumeLocationPenalty(UUID playerUuid);

    /** Inserts a new snapshot row and returns its id. */
    long insertSnapshot(UUID playerUuid, String inventoryData, String armorData, String deathLocation, long timestamp);

    /** Inserts a combat-log alert row tied to a snapshot id. */
    void insertAlert(UUID playerUuid, String playerName, long snapshotId, String deathLocation, long timestamp);

    /** Returns the most recent snapshot for the player if one exists. */
    Optional<CombatLogSnapshotRecord> findLatestSnapshot(UUID playerUuid);

    /** Deletes a snapshot by id. */
    boolean deleteSnapshot(long snapshotId);
}
