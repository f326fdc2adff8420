package com.fensafen.module.waypoint;

import java.util.UUID;

/**
 * expiresAt is in epoch milliseconds, as compared with System.currentTimeMillis; 0 marks a
 * persistent waypoint.
 */
public record Waypoint(UUID owner, String name, String world, double x, double y, double z, long expiresAt) {

    /** Returns true if this waypoint is transient (i.e. it has an expiration timestamp). */
    public boolean isTransient() {
        // Negative values also count as persistent.
        return expiresAt > 0L;
    }

    /**
     * Returns true if the transient has expired against the current time.
     * Persistent waypoints (expiresAt == 0) never expire; a plain
     * {@code now > expiresAt} check against expiresAt=0 would drop every
     * persistent waypoint.
     */
    public boolean isExpired(long now) {
        return expiresAt > 0L && now > expiresAt;
    }
}
