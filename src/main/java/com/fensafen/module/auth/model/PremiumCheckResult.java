package com.fensafen.module.auth.model;

import java.util.UUID;

/**
 * checkedAtMillis records when the lookup ran; premiumUuid is null for cracked results.
 */
public record PremiumCheckResult(boolean premium, UUID premiumUuid, long checkedAtMillis) {
    public static PremiumCheckResult cracked(long checkedAtMillis) {
        return new PremiumCheckResult(false, null, checkedAtMillis);
    }

    public static PremiumCheckResult premium(UUID premiumUuid, long checkedAtMillis) {
        return new PremiumCheckResult(true, premiumUuid, checkedAtMillis);
    }
}
