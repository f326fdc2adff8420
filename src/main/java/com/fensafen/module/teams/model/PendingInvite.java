package com.fensafen.module.teams.model;

import java.util.UUID;

/**
 * An outgoing team invitation awaiting the target's response.
 */
public record PendingInvite(
        long teamId,
        String teamName,
        UUID inviterUuid,
        long expiresAtMillis
) {

    /**
     * The boundary counts as expired, so an invite is already invalid at exactly expiresAtMillis.
     */
    public boolean expired(long nowMillis) {
        return nowMillis >= expiresAtMillis;
    }
}
