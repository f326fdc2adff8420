/*
 * Holds one stored account: name, password hash, last IP, optional last-login time, premium flag.
 */
package com.fensafen.database.dao;

public record AuthAccountRecord(String playerName, String passwordHash, String lastIp, Long lastLogin, boolean premium) {
}
