package com.fensafen.module.auth.service;

import com.fensafen.FensaFenPlugin;
import com.fensafen.bridge.ClientBridgeService;
import com.fensafen.database.dao.AuthAccountRecord;
import com.fensafen.database.dao.AuthDao;
import com.fensafen.module.auth.HybridAuthConfig;
import com.fensafen.module.auth.model.AuthDecision;
import com.fensafen.module.auth.model.MaskedPlayerState;
import com.fensafen.module.auth.storage.PendingStateStore;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Central auth-session coordinator.
 *
 * <p>Player state mutations are dispatched to the server main thread through {@link #runSync};
 * database I/O ({@link #authDao}) goes through {@link #supplyAsync} and runs off the main thread.</p>
 *
 * <p>Unauthenticated players are masked (inventory cleared, blinded, moved to the secure location)
 * until they authenticate; their real state is kept as a {@link MaskedPlayerState} and saved to
 * the {@link PendingStateStore} if they quit before authenticating.</p>
 */
public final class AuthService {
    private final FensaFenPlugin plugin;
    private final AuthDao authDao;
    private final HybridAuthConfig config;
    private final PendingStateStore pendingStateStore;

    /** Players whose identity has been confirmed. */
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
    /** Players authenticated as Premium users. */
    private final Set<UUID> premiumAuthenticated = ConcurrentHashMap.newKeySet();
    /** Real inventory/location states of players currently behind the auth mask. */
    private final Map<UUID, MaskedPlayerState> maskedStates = new ConcurrentHashMap<>();
    /** Auth timeout tasks. */
    private final Map<UUID, BukkitTask> timeoutTasks = new ConcurrentHashMap<>();
    /** Decisions cached during pre-login, keyed by lower-case player name. */
    private final Map<String, AuthDecision> decisionsByName = new ConcurrentHashMap<>();
    /** Premium UUIDs recorded before join, keyed by lower-case player name. */
    private final Map<String, UUID> premiumIntentByName = new ConcurrentHashMap<>();
    /** Premium UUIDs of players whose session was verified before join, keyed by lower-case player name. */
    private final Map<String, UUID> verifiedPremiumByName = new ConcurrentHashMap<>();

    public AuthService(FensaFenPlugin plugin, AuthDao authDao, HybridAuthConfig config) {
        this.plugin = plugin;
        this.authDao = authDao;
        this.config = config;
        this.pendingStateStore = new PendingStateStore(plugin);
    }

    /**
     * Returns the async executor for auth-related background work, backed by the Bukkit scheduler.
     */
    public Executor asyncExecutor() {
        return task -> Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public void shutdown() {
        // Pending timeout kicks are cancelled so none fires after shutdown.
        for (BukkitTask task : timeoutTasks.values()) {
            task.cancel();
        }
        timeoutTasks.clear();
        authenticated.clear();
        premiumAuthenticated.clear();
        maskedStates.clear();
        decisionsByName.clear();
        premiumIntentByName.clear();
        verifiedPremiumByName.clear();
        // PendingStateStore is intentionally NOT cleared on shutdown.
    }

    /** Pre-login cache: safe to call from an async thread. */
    public void rememberDecision(String playerName, AuthDecision decision) {
        // Keys use Locale.ROOT lower-casing so a name matches regardless of its case, and the
        // default locale cannot change the key (for example, Turkish dotted and dotless i).
        decisionsByName.put(playerName.toLowerCase(Locale.ROOT), decision);
    }

    /**
     * Records the Premium UUID seen for this player name before join.
     */
    public void rememberPremiumIntent(String playerName, UUID premiumUuid) {
        premiumIntentByName.put(playerName.toLowerCase(Locale.ROOT), premiumUuid);
    }

    /** Consume and remove the Premium intent for this player, if any. */
    public Optional<UUID> consumePremiumIntent(String playerName) {
        // Removing the entry makes the intent single-use: a second consume for the same name
        // returns empty.
        return Optional.ofNullable(premiumIntentByName.remove(playerName.toLowerCase(Locale.ROOT)));
    }

    /**
     * Records that the player's Premium session was verified before join.
     */
    public void markVerifiedPremium(String playerName, UUID premiumUuid) {
        verifiedPremiumByName.put(playerName.toLowerCase(Locale.ROOT), premiumUuid);
    }

    /** Consume and remove the Verified-Premium flag, if any. */
    public Optional<UUID> consumeVerifiedPremium(String playerName) {
        return Optional.ofNullable(verifiedPremiumByName.remove(playerName.toLowerCase(Locale.ROOT)));
    }

    /** Consume and remove the pre-login decision for this player, if any. */
    public Optional<AuthDecision> consumeDecision(String playerName) {
        return Optional.ofNullable(decisionsByName.remove(playerName.toLowerCase(Locale.ROOT)));
    }

    public boolean isAuthenticated(UUID uuid) {
        return authenticated.contains(uuid);
    }

    public boolean isAuthenticated(Player player) {
        return player != null && this.isAuthenticated(player.getUniqueId());
    }

    /**
     * Listeners fired whenever the auth service finishes authenticating a player.
     */
    private final List<Consumer<Player>> authenticatedListeners = new CopyOnWriteArrayList<>();

    public void onAuthenticated(Consumer<Player> listener) {
        this.authenticatedListeners.add(listener);
    }

    private void fireAuthenticated(Player player) {
        for (Consumer<Player> listener : authenticatedListeners) {
            // Throwable is caught per listener, so one failing hook is logged and the remaining
            // listeners still run inside the same main-thread block.
            try { listener.accept(player); }
            catch (Throwable t) { this.plugin.getLogger().warning("[Auth] authenticated-hook failed: " + t); }
        }
    }

    /**
     * Marks the player Premium-authenticated, shows the welcome and fires the authenticated hooks.
     */
    public void markPremiumAuthenticated(Player player) {
        // Runs on the main thread. The captured masked state is dropped rather than passed to
        // restoreState, and any on-disk pending state for the name is removed.
        runSync(() -> {
            UUID uuid = player.getUniqueId();
            authenticated.add(uuid);
            premiumAuthenticated.add(uuid);
            cancelTimeout(uuid);
            maskedStates.remove(uuid);
            pendingStateStore.remove(player.getName());
            showWelcome(player);
            fireAuthenticated(player);
        });
    }

    /**
     * Shows the welcome title or chat message according to the player's welcome display preference
     * (title when no client bridge is available).
     */
    public void showWelcome(Player player) {
        ClientBridgeService bridge = plugin.clientBridge();
        // With no client bridge, the title is always used.
        ClientBridgeService.WelcomeDisplay mode =
                bridge == null ? ClientBridgeService.WelcomeDisplay.TITLE
                               : bridge.prefs(player).welcome();
        switch (mode) {
            case TITLE -> {
                // Fade in 250 ms, stay 1750 ms, fade out 500 ms, so the title is visible for 2.5 s
                // in total.
                player.showTitle(Title.title(
                        plugin.messages().line("auth.title.welcome-main"),
                        plugin.messages().line("auth.title.welcome-sub"),
                        Title.Times.times(
                                Duration.ofMillis(250),
                                Duration.ofMillis(1750),
                                Duration.ofMillis(500))));
                player.playSound(player.getLocation(),
                        Sound.ENTITY_EXPERIENCE_ORB_PICKUP, SoundCategory.MASTER, 0.7f, 1.2f);
            }
            case CHAT -> {
                player.sendMessage(plugin.messages().get("auth.welcome-chat",
                        Map.of("player", player.getName())));
                player.playSound(player.getLocation(),
                        Sound.ENTITY_EXPERIENCE_ORB_PICKUP, SoundCategory.MASTER, 0.7f, 1.2f);
            }
            // Any other display mode shows nothing and plays no sound.
            default -> { /* no-op */ }
        }
    }

    public boolean isPremiumAuthenticated(UUID uuid) {
        return premiumAuthenticated.contains(uuid);
    }

    /**
     * Returns {@code true} for players who are masked and have not yet authenticated.
     */
    public boolean isAwaitingAuth(UUID uuid) {
        // A player who is already in the authenticated set is not awaiting auth, even if a masked
        // state is still stored.
        return maskedStates.containsKey(uuid) && !authenticated.contains(uuid);
    }

    public void markAuthenticated(Player player) {
        runSync(() -> {
            UUID uuid = player.getUniqueId();
            authenticated.add(uuid);
            // Clears the premium flag so this player is not reported as premium. The timeout and
            // the mask are left as they are.
            premiumAuthenticated.remove(uuid);
        });
    }

    public void beginProtectedAuthFlow(Player player) {
        runSync(() -> {
            // Prefer state saved on disk from a session that quit before authenticating;
            // otherwise capture the live state before masking.
            MaskedPlayerState captured = pendingStateStore.load(player.getName())
                    .orElseGet(() -> MaskedPlayerState.capture(player));
            // The state must be captured before applyMask clears the inventory and teleports, or
            // the saved state would be the masked one.
            maskedStates.put(player.getUniqueId(), captured);

            applyMask(player, config.secureMaskLocation());
            // startTimeoutTask cancels any earlier task for this UUID, so repeated calls leave a
            // single timer.
            startTimeoutTask(player);
        });
    }

    public void finishAuthentication(Player player, String ipAddress) {
        runSync(() -> {
            UUID uuid = player.getUniqueId();
            // The player is added to the authenticated set first, so a timeout task that fires
            // later sees it and does not kick.
            authenticated.add(uuid);
            premiumAuthenticated.remove(uuid);
            cancelTimeout(uuid);
            MaskedPlayerState state = maskedStates.remove(uuid);
            // Null when the player was never masked; inventory and location are then left
            // untouched.
            if (state != null) {
                restoreState(player, state);
            }
            pendingStateStore.remove(player.getName());
            showWelcome(player);
            fireAuthenticated(player);
        });
        // DB persistence is fire-and-forget; it does not block the in-memory login.
        long now = System.currentTimeMillis();
        // The name and timestamp are read on the calling thread, so the async task does not touch
        // the Player.
        String playerName = player.getName();
        supplyAsync(() -> {
            authDao.updateLastLogin(playerName, ipAddress, now);
            // The long literal keeps the product in long arithmetic. For example, a 30-minute
            // timeout gives expiresAt = now + 1,800,000 ms.
            long expiresAt = now + (config.sessionTimeoutMinutes() * 60_000L);
            authDao.upsertSession(playerName, ipAddress, expiresAt);
            return null;
        }).exceptionally(ex -> {
            plugin.getLogger().warning("[Auth] Saving the login of " + playerName + " failed: " + ex);
            return null;
        });
    }

    public void handleUnauthenticatedQuit(Player player) {
        runSync(() -> {
            UUID uuid = player.getUniqueId();
            // Pre-login entries are dropped so they cannot carry over into the next join under the
            // same name.
            premiumIntentByName.remove(player.getName().toLowerCase(Locale.ROOT));
            verifiedPremiumByName.remove(player.getName().toLowerCase(Locale.ROOT));
            // Set.remove returns whether the UUID was present; these two flags select the branch
            // below.
            boolean wasPremium = premiumAuthenticated.remove(uuid);
            boolean wasAuthenticated = authenticated.remove(uuid);
            cancelTimeout(uuid);

            // Two cases:
            //
            //   1. Player had authenticated -> their real state is live.  Only a
            //      non-premium player who quits dead gets their current state saved,
            //      with the location moved to their respawn point.
            //   2. Player never authenticated -> their masked real state is
            //      persisted so the next join can restore it.
            boolean dead = player.isDead() || player.getHealth() <= 0.0;

            if (wasAuthenticated) {
                if (!wasPremium && dead) {
                    // The location is swapped for the respawn point so the next join restores the
                    // player there, not at the death spot.
                    pendingStateStore.save(player.getName(),
                            MaskedPlayerState.withLocation(
                                    MaskedPlayerState.capture(player), respawnLocationOf(player)));
                }
                return;
            }

            MaskedPlayerState state = maskedStates.remove(uuid);
            if (state != null) {
                // Nothing is saved when no masked state was captured.
                pendingStateStore.save(player.getName(), state);
            }
        });
    }

    /**
     * Removes the saved on-disk state for this player so the next reconnect doesn't
     * restore it.
     *
     * <p>The in-memory {@link MaskedPlayerState}, if any, is replaced by one with an
     * empty inventory.</p>
     */
    public void wipeSavedState(Player player) {
        runSync(() -> {
            // The in-memory state is kept with its inventory emptied, so a later
            // finishAuthentication restores location and experience but no items.
            pendingStateStore.remove(player.getName());
            UUID uuid = player.getUniqueId();
            MaskedPlayerState state = maskedStates.get(uuid);
            if (state != null) {
                maskedStates.put(uuid, MaskedPlayerState.emptyInventory(state));
            }
        });
    }

    /**
     * Respawn location of the player, falling back to the world spawn when none is set.
     */
    private Location respawnLocationOf(final Player player) {
        final Location respawn = player.getRespawnLocation();
        return respawn != null ? respawn : player.getWorld().getSpawnLocation();
    }

    public void clearPlayer(Player player) {
        runSync(() -> {
            UUID uuid = player.getUniqueId();
            authenticated.remove(uuid);
            premiumAuthenticated.remove(uuid);
            premiumIntentByName.remove(player.getName().toLowerCase(Locale.ROOT));
            verifiedPremiumByName.remove(player.getName().toLowerCase(Locale.ROOT));
            // The masked state is discarded without being restored or written to disk, unlike
            // handleUnauthenticatedQuit.
            maskedStates.remove(uuid);
            cancelTimeout(uuid);
        });
    }

    // --- All blocking DB I/O runs off the main thread ---

    public CompletableFuture<Optional<AuthAccountRecord>> findAccount(String playerName) {
        return supplyAsync(() -> authDao.findAccount(playerName));
    }

    public CompletableFuture<Boolean> createAccount(String playerName, String passwordHash, String ipAddress) {
        return supplyAsync(() -> authDao.createAccount(playerName, passwordHash, ipAddress));
    }

    /**
     * Returns {@code true} if {@code playerName} has a valid local session
     * on {@code ipAddress} that has not yet expired.  Runs the DB query
     * off the main thread via {@link #asyncExecutor()}.
     */
    public CompletableFuture<Boolean> hasRecentSession(String playerName, String ipAddress) {
        // The time is taken when the call is made, not when the async query runs.
        final long now = System.currentTimeMillis();
        return supplyAsync(() -> authDao.findSession(playerName, ipAddress, now).isPresent());
    }

    /**
     * Returns the number of accounts registered from {@code ipAddress}.
     */
    public CompletableFuture<Integer> countAccountsByIp(String ipAddress) {
        return supplyAsync(() -> authDao.countAccountsByIp(ipAddress));
    }

    /**
     * Returns the player's IP address as a string or "unknown".
     */
    public String resolveIp(Player player) {
        InetSocketAddress address = player.getAddress();
        if (address == null || address.getAddress() == null) {
            // The literal "unknown" is returned as-is and passed on like any other address string.
            return "unknown";
        }
        return address.getAddress().getHostAddress();
    }

    private void startTimeoutTask(Player player) {
        cancelTimeout(player.getUniqueId());
        // 20 ticks per second. For example, 60 s gives 1200 ticks; zero or negative settings clamp
        // to 1 s, which is 20 ticks.
        long ticks = Math.max(1, config.kickTimeoutSeconds()) * 20L;
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Checked again when the task fires, because authentication may have completed in the
            // meantime.
            if (isAuthenticated(player.getUniqueId())) {
                return;
            }
            player.kick(plugin.messages().get("auth.timeout-kick"));
        }, ticks);
        timeoutTasks.put(player.getUniqueId(), task);
    }

    private void cancelTimeout(UUID uuid) {
        BukkitTask task = timeoutTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    private void applyMask(Player player, Location secureLocation) {
        PlayerInventory inv = player.getInventory();
        inv.clear();
        inv.setArmorContents(null);
        inv.setItemInOffHand(null);
        player.setExp(0.0f);
        player.setLevel(0);
        player.updateInventory();
        player.teleportAsync(secureLocation);
        // An Integer.MAX_VALUE duration keeps the effect until restoreState removes it. The three
        // false flags hide the ambient state, the particles and the icon.
        player.addPotionEffect(
            new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false, false));
        // Amplifier 5 is Resistance level VI, which together with invulnerability blocks incoming
        // damage while the player is masked.
        player.addPotionEffect(
            new PotionEffect(PotionEffectType.RESISTANCE, Integer.MAX_VALUE, 5, false, false, false));
        player.setInvulnerable(true);
        player.setSprinting(false);
    }

    private void restoreState(Player player, MaskedPlayerState state) {
        PlayerInventory inv = player.getInventory();
        inv.setContents(state.contents());
        inv.setArmorContents(state.armor());
        inv.setItemInOffHand(state.offHand());
        player.setExp(state.exp());
        player.setLevel(state.level());
        // The mask effects and invulnerability are cleared before the teleport back to the real
        // location.
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.RESISTANCE);
        player.setInvulnerable(false);
        player.updateInventory();
        player.teleportAsync(state.realLocation());
    }

    /**
     * Runs a DB supplier on the async executor.
     */
    private <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, asyncExecutor());
    }

    /**
     * Executes a mutation of server state on the main thread.  If we are already on
     * the main thread the Runnable is invoked inline; otherwise it is scheduled.
     */
    private void runSync(Runnable runnable) {
        // On the main thread the change happens before this method returns. From any other thread
        // it runs on a later tick, so callers cannot assume the state has changed on return.
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        }
        Bukkit.getScheduler().runTask(plugin, runnable);
    }
}
