package com.fensafen.module.auth.service;

import com.fensafen.database.dao.AuthDao;
import com.fensafen.database.dao.PremiumCacheRecord;
import com.fensafen.module.auth.model.PremiumCheckResult;
import com.fensafen.module.auth.netty.MojangAuthAPI;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Tells whether a name belongs to a premium account: from its premium_cache row while that row is
 * younger than the cache time, otherwise from the account-profile service, whose answer is then
 * cached. A failed lookup completes exceptionally and leaves the cache as it was.
 */
public final class MojangPremiumService {
    private final AuthDao authDao;
    private final Executor executor;
    private final long cacheMillis;
    private final MojangAuthAPI mojang;

    public MojangPremiumService(AuthDao authDao, Executor executor, int premiumCacheMinutes) {
        this.authDao = authDao;
        this.executor = executor;
        this.cacheMillis = premiumCacheMinutes * 60_000L;
        this.mojang = new MojangAuthAPI(executor);
    }

    /**
     * Runs on the executor: the cache read, the lookup and the cache write.
     */
    public CompletableFuture<PremiumCheckResult> checkPremium(String name) {
        return CompletableFuture.supplyAsync(() -> authDao.findPremiumCache(name), executor).thenCompose(cached -> {
            if (cached.isPresent() && System.currentTimeMillis() - cached.get().checkedAtMillis() < cacheMillis) {
                return CompletableFuture.completedFuture(fromCache(cached.get()));
            }
            return mojang.premiumUuid(name).thenApplyAsync(uuid -> store(name, uuid), executor);
        });
    }

    private PremiumCheckResult store(String name, Optional<UUID> uuid) {
        long now = System.currentTimeMillis();
        authDao.upsertPremiumCache(name, uuid.isPresent(), uuid.map(UUID::toString).orElse(null), now);
        return uuid.map(id -> PremiumCheckResult.premium(id, now)).orElseGet(() -> PremiumCheckResult.cracked(now));
    }

    private static PremiumCheckResult fromCache(PremiumCacheRecord row) {
        return row.premium()
                ? PremiumCheckResult.premium(row.premiumUuid(), row.checkedAtMillis())
                : PremiumCheckResult.cracked(row.checkedAtMillis());
    }
}
