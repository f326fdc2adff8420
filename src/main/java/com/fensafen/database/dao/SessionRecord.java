/*
 * Holds one session: player name, IP address and expiry time in milliseconds.
 */
package com.fensafen.database.dao;

public record SessionRecord(String playerName, String ipAddress, long expiresAtMillis) {
}
