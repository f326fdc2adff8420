/*
 * Holds one premium lookup: player name, premium flag, UUID and check time.
 */
package com.fensafen.database.dao;

import java.util.UUID;

public record PremiumCacheRecord(String playerName, boolean premium, UUID premiumUuid, long checkedAtMillis) {
}
