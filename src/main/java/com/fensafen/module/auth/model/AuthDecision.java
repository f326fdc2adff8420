package com.fensafen.module.auth.model;

import java.util.UUID;

/**
 * Result of a login check: verified-premium flag, its UUID and the client IP.
 */
public record AuthDecision(boolean verifiedPremium, UUID premiumUuid, String ipAddress) {
}
