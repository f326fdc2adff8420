/*
 * Lets a player confirm a Discord link by typing the verification pin stored for them in the
 * discord_links table. execute checks the sender, the arguments and a per-player attempt window on
 * the main thread. It then runs verifyPin on a Bukkit async task and hops back to the main thread
 * with runTask to act on the result. The attempts map ties these steps together: pending counts
 * checks still in flight, recordFailure updates failures and blockedUntil, and a successful link
 * removes the entry through resetAttempts.
 */
package com.fensafen.module.discord.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.discord.DiscordBotService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LinkCommand extends BaseCommand {

    /**
     * verifyPin treats a pin as expired when more than five minutes (300,000 ms) have passed since
     * its generated_at.
     */
    private static final long PIN_TTL_MILLIS = 5 * 60_000L;
    /**
     * Once MAX_FAILURES is reached, further pins are refused for fifteen minutes (900,000 ms),
     * measured from when the failing command was typed.
     */
    private static final long BLOCK_WINDOW_MILLIS = 15 * 60_000L;
    private static final int MAX_FAILURES = 3;

    private final FensaFenPlugin plugin;
    private final DiscordBotService botService;
    /**
     * Keyed by player UUID. Entries are created in execute and reached again from the scheduled
     * result callbacks. The AttemptWindow fields are read and written only in execute and in the
     * runTask callback.
     */
    private final Map<UUID, AttemptWindow> attempts = new ConcurrentHashMap<>();

    public LinkCommand(FensaFenPlugin plugin, DiscordBotService botService) {
        super(plugin, "link",
            "Link Discord account using a verification pin",
            "/link <pin>",
            Collections.emptyList());
        this.plugin = plugin;
        this.botService = botService;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Console and other non-player senders are turned away, because the link is tied to a
        // player UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("auth.command-player-only"));
            return true;
        }

        if (!botService.isLinkingEnabled()) {
            player.sendMessage(plugin.messages().get("discord.link-system-disabled"));
            return true;
        }

        if (args.length != 1 || args[0].isBlank()) {
            player.sendMessage(plugin.messages().get("discord.link-usage"));
            return true;
        }

        UUID playerUuid = player.getUniqueId();
        // now is captured once and passed to both verifyPin and recordFailure. Expiry and the
        // block window are therefore measured from when the command was typed, not from when the
        // async check finishes.
        long now = System.currentTimeMillis();
        AttemptWindow state = attempts.computeIfAbsent(playerUuid, ignored -> new AttemptWindow());

        // Checks still running count too, so a burst of pins cannot outrun the limit.
        if (state.blockedUntil > now || state.failures + state.pending >= MAX_FAILURES) {
            // For example, with two failures recorded and one check in flight, 2 + 1 >= 3, so a
            // fourth pin is refused before it reaches the database.
            player.sendMessage(plugin.messages().get("discord.link-rate-limited"));
            return true;
        }
        // Incremented before the async work starts and decremented first in the main-thread
        // callback, before the online check, so the count is released even if the player has left.
        state.pending++;

        String pin = args[0].trim();
        // The executor lambda hands the JDBC work to Bukkit's async scheduler. thenAccept then
        // moves result handling back onto the main thread with runTask, which is where the player
        // and the attempt state are touched.
        CompletableFuture
            .supplyAsync(
                () -> verifyPin(playerUuid, pin, now),
                command -> plugin.getServer().getScheduler().runTaskAsynchronously(plugin, command)
            )
            .thenAccept(result -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                state.pending--;
                // If the player went offline, nothing is whitelisted or messaged and no failure is
                // recorded.
                if (!player.isOnline()) {
                    return;
                }

                switch (result) {
                    case VERIFIED -> {
                        resetAttempts(playerUuid);
                        player.setWhitelisted(true);
                        player.sendMessage(plugin.messages().get("discord.link-verify-success"));
                    }
                    case EXPIRED -> {
                        // An expired pin counts as a failure, but the reply is always the expired
                        // message, even when this failure starts a block.
                        recordFailure(playerUuid, now);
                        player.sendMessage(plugin.messages().get("discord.link-pin-expired"));
                    }
                    case INVALID -> {
                        boolean blocked = recordFailure(playerUuid, now);
                        if (blocked) {
                            player.sendMessage(plugin.messages().get("discord.link-rate-limited"));
                        } else {
                            player.sendMessage(plugin.messages().get("discord.link-verify-failed"));
                        }
                    }
                    // Database errors are not counted as failures, so they never lead to a block.
                    case ERROR -> player.sendMessage(plugin.messages().get("discord.link-verify-failed"));
                }
            }));

        return true;
    }

    /**
     * Looks up an unverified row that matches both the UUID and the pin; no row means INVALID. If
     * generated_at is SQL NULL (getLong returns 0) or older than PIN_TTL_MILLIS, the player's row
     * is deleted and the result is EXPIRED. Otherwise the UPDATE marks the row verified and clears
     * the pin and timestamp. Any exception is logged and reported as ERROR.
     */
    private VerifyResult verifyPin(UUID playerUuid, String pin, long now) {
        String selectSql = "SELECT generated_at FROM discord_links WHERE player_uuid = ? AND verification_pin = ? AND is_verified = 0";
        String deleteSql = "DELETE FROM discord_links WHERE player_uuid = ?";
        String verifySql = "UPDATE discord_links SET is_verified = 1, verification_pin = NULL, generated_at = NULL WHERE player_uuid = ? AND verification_pin = ?";

        try (Connection connection = plugin.database().dataSource().getConnection();
             PreparedStatement select = connection.prepareStatement(selectSql);
             PreparedStatement delete = connection.prepareStatement(deleteSql);
             PreparedStatement verify = connection.prepareStatement(verifySql)) {

            select.setString(1, playerUuid.toString());
            select.setString(2, pin);
            try (ResultSet rs = select.executeQuery()) {
                if (!rs.next()) {
                    return VerifyResult.INVALID;
                }

                long generatedAt = rs.getLong("generated_at");
                // Example: generated_at 1,000,000 and now 1,300,001 give 300,001 > 300,000, so the
                // pin is expired.
                if (generatedAt <= 0L || now - generatedAt > PIN_TTL_MILLIS) {
                    delete.setString(1, playerUuid.toString());
                    delete.executeUpdate();
                    return VerifyResult.EXPIRED;
                }
            }

            verify.setString(1, playerUuid.toString());
            verify.setString(2, pin);
            // If the UPDATE matches zero rows, for instance because the row changed after the
            // SELECT, the result is INVALID rather than VERIFIED.
            return verify.executeUpdate() > 0 ? VerifyResult.VERIFIED : VerifyResult.INVALID;
        } catch (Exception ex) {
            plugin.getLogger().warning("[DiscordLink] PIN verification failed: " + ex.getMessage());
            return VerifyResult.ERROR;
        }
    }

    /**
     * Returns true when this failure reaches MAX_FAILURES. The block then runs until now plus
     * fifteen minutes, and failures resets to 0 so the player gets three fresh tries afterwards.
     * computeIfAbsent recreates the entry if it has been removed in the meantime.
     */
    private boolean recordFailure(UUID playerUuid, long now) {
        AttemptWindow state = attempts.computeIfAbsent(playerUuid, ignored -> new AttemptWindow());
        state.failures++;
        if (state.failures >= MAX_FAILURES) {
            state.blockedUntil = now + BLOCK_WINDOW_MILLIS;
            state.failures = 0;
            return true;
        }
        return false;
    }

    private void resetAttempts(UUID playerUuid) {
        attempts.remove(playerUuid);
    }

    private enum VerifyResult {
        VERIFIED,
        EXPIRED,
        INVALID,
        ERROR
    }

    /**
     * Mutable counters for one player. A blockedUntil of 0 is in the past, so a new window starts
     * unblocked.
     */
    private static final class AttemptWindow {
        private int failures;
        private int pending;
        private long blockedUntil;
    }
}
