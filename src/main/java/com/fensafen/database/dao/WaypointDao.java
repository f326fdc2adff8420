/*
 * Declares storage for named waypoints with a world and coordinates, grouped by owner UUID,
 * covering upsert, delete and listing per owner.
 */
package com.fensafen.database.dao;

import com.fensafen.module.waypoint.Waypoint;

import java.util.List;
import java.util.UUID;

public interface WaypointDao {

    void initializeSchema();

    void upsert(UUID ownerUuid, String world, String name, double x, double y, double z);

    boolean delete(UUID ownerUuid, String name);

    List<Waypoint> listByOwner(UUID ownerUuid);
}
