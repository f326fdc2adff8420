package com.fensafen.module.auth.model;

import java.util.UUID;

/**
 * Result of a login check: premium flag, its UUID and the client IP.
 */
public record AuthDecision(boolean premiumName, UUID premiumUuid, String ipAddress) {
}
