package com.fensafen.database.dao;

import java.util.Optional;

/**
 * Data access abstraction for player authentication records and sessions.
 */
public interface AuthDao {
    /** Finds a persisted account by player name. */
    Optional<AuthAccountRecord> findAccount(String playerName);

    /** Creates a new account. */
    boolean createAccount(String playerName, String passwordHash, String ipAddress);

    /** Updates last-login metadata for the player. */
    void updateLastLogin(String playerName, String ipAddress, long loginTimestamp);

    /** Counts registrations tied to the supplied IP. */
    int countAccountsByIp(String ipAddress);

    /** Reads an active session if present and unexpired. */
    Optional<SessionRecord> findSession(String playerName, String ipAddress, long nowMillis);

    /** Inserts or updates a session. */
    void upsertSession(String playerName, String ipAddress, long expiresAtMillis);

    /** Removes stale session rows. */
    void purgeExpiredSessions(long nowMillis);

    /** Returns the cached premium lookup result for a player name, if any. */
    Optional<PremiumCacheRecord> findPremiumCache(String playerName);

    /** Stores the latest premium lookup result. */
    void upsertPremiumCache(String playerName, boolean premium, String premiumUuid, long checkedAtMillis);
}
