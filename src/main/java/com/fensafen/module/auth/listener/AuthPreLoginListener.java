/*
 * Decides during the async pre-login phase whether a joining name counts as a verified premium
 * player or must use /login or /register. It records that choice in the auth service as an
 * AuthDecision keyed by name. With hybrid mode on, it asks the premium service about the name,
 * waiting a bounded time. A premium name whose Mojang UUID matches the connection's UUID is marked
 * verified. A mismatch is either kicked or sent on to manual auth, depending on whether the server
 * environment requires strict UUID checks.
 */
package com.fensafen.module.auth.listener;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.auth.HybridAuthConfig;
import com.fensafen.module.auth.model.AuthDecision;
import com.fensafen.module.auth.model.PremiumCheckResult;
import com.fensafen.module.auth.service.AuthService;
import com.fensafen.module.auth.service.MojangPremiumService;
import com.fensafen.module.auth.service.ServerEnvironment;
import com.fensafen.module.discord.DiscordRelayService;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public final class AuthPreLoginListener implements Listener {

    private final FensaFenPlugin plugin;
    private final HybridAuthConfig config;
    private final AuthService authService;
    private final MojangPremiumService premiumService;
    private final DiscordRelayService relayService;

    public AuthPreLoginListener(
            FensaFenPlugin plugin,
            HybridAuthConfig config,
            AuthService authService,
            MojangPremiumService premiumService,
            DiscordRelayService relayService
    ) {
        this.plugin = plugin;
        this.config = config;
        this.authService = authService;
        this.premiumService = premiumService;
        this.relayService = relayService;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs at HIGHEST priority and skips logins that an earlier listener already refused, so
        // refused players get no decision stored.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        String name = event.getName();
        // A missing address is recorded as the literal "unknown".
        String ip = event.getAddress() == null ? "unknown" : event.getAddress().getHostAddress();

        // With hybrid mode off, no Mojang lookup happens and every player gets a non-premium
        // decision.
        if (!config.hybridMode()) {
            authService.rememberDecision(name, new AuthDecision(false, null, ip));
            return;
        }

        PremiumCheckResult result;
        try {
            // This blocks the async pre-login thread for at most 6 seconds. Any exception from the
            // lookup, not only a timeout, falls back to a non-premium result.
            result = premiumService.checkPremium(name).get(6L, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            plugin.getLogger().warning("Premium check timed out for " + name + ", defaulting to cracked flow.");
            if (relayService != null) {
                relayService.relayAuthAlert("Premium check timeout",
                        "Mojang session lookup timed out for `" + name + "` from `" + ip + "`.");
            }
            // The fallback result is stamped with the current time.
            result = PremiumCheckResult.cracked(System.currentTimeMillis());
        }

        if (result.premium()) {
            UUID mojangUuid = result.premiumUuid();
            UUID eventUuid  = event.getUniqueId();

            // Only the UUID check separates a real premium login from a cracked client that uses a
            // premium player's name.
            if (mojangUuid.equals(eventUuid)) {
                // ── Case A: UUIDs match, accept as verified premium ──
                authService.rememberPremiumIntent(name, mojangUuid);
                // The name is recorded as premium intent, as verified premium and as a premium
                // decision carrying the Mojang UUID. Nothing else is recorded on this path.
                authService.markVerifiedPremium(name, mojangUuid);
                authService.rememberDecision(name, new AuthDecision(true, mojangUuid, ip));
                return;
            }

            // ── Case B: UUIDs DON'T match ─────────────────────────────────────
            if (ServerEnvironment.isStrictUUIDVerificationRequired()) {
                // Strict server: the UUID doesn't match the Mojang account, so kick.
                plugin.getLogger().warning(
                        "[HybridAuth] UUID mismatch for '" + name + "': server-assigned=" +
                        eventUuid + "  mojang=" + mojangUuid + " — blocking login on strict server."
                );
                // On a strict server, a mismatch refuses the login with the configured kick
                // message and stores no decision.
                event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        plugin.messages().get("auth.verification-failed-kick")
                );
                return;
            }

            // Non-strict server: the UUID can't be verified, so log it and
            // continue with manual auth.
            plugin.getLogger().info(
                    "[HybridAuth] Offline server: '" + name + "' has a premium Mojang name but UUID " +
                    "verification is unavailable. Routing to /login or /register."
            );
            // fall through to cracked/decision below
        }

        // Default path: player is either cracked or we couldn't verify UUID
        authService.rememberDecision(name, new AuthDecision(false, null, ip));
    }
}
