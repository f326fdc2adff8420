/*
 * Tracks player-versus-player combat tags and punishes players who disconnect while tagged. Hits
 * and proximity set a per-player expiry that tick() counts down, shown as a boss bar and sent to
 * the client bridge, and deaths end tags and publish kills to the attribution bus. A quit while
 * tagged snapshots the inventory into a grace entry and pauses the opponent's timer. Rejoining in
 * time cancels the penalty and, once authenticated, resumes both timers; letting the grace expire
 * drops the items, stores a snapshot and queues death and relocation penalties for the next join.
 * All of this state lives in concurrent maps keyed by player UUID, which grace expiry touches from
 * an asynchronous task.
 */
package com.fensafen.module.combatlog;

import com.fensafen.FensaFenPlugin;
import com.fensafen.bridge.ClientBridgeService;
import com.fensafen.combat.KillAttributionBus;
import com.fensafen.database.dao.CombatLogDao;
import com.fensafen.database.dao.CombatLogSnapshotRecord;
import com.fensafen.module.auth.HybridAuthModule;
import com.fensafen.module.discord.DiscordRelayService;
import com.fensafen.module.teams.TeamsService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class CombatLogService {
    private final FensaFenPlugin plugin;
    private final CombatLogDao combatLogDao;
    private final TeamsService teamsService;
    private final DiscordRelayService relayService;
    private final CombatLogConfig config;
    private final KillAttributionBus killBus;

    /**
     * Absolute expiry time in epoch milliseconds per tagged player. An entry can outlive its
     * expiry until the next tick() removes it, which is why isInCombat compares against the clock
     * rather than checking presence.
     */
    private final Map<UUID, Long> combatExpiry = new ConcurrentHashMap<>();
    /**
     * Length of the current tag segment, used as the denominator of boss-bar progress. It is reset
     * on every escalation and resume, so the bar starts full.
     */
    private final Map<UUID, Long> barTotalMillis = new ConcurrentHashMap<>();
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();
    /**
     * Grace entries for players who quit while tagged, keyed by the quitter. Each entry holds its
     * scheduled timeout task so a rejoin can cancel it.
     */
    private final Map<UUID, GraceEntry> graceEntries = new ConcurrentHashMap<>();
    /**
     * Last known opponent per player. recordHit sets links in both directions, but they can become
     * one-sided after a resume, so handleDeath checks the back link before ending the opponent's
     * tag.
     */
    private final Map<UUID, UUID> opponents = new ConcurrentHashMap<>();
    /**
     * Keyed by the opponent who stayed online. The value keeps that player's remaining time and
     * the UUID of the player whose quit caused the pause.
     */
    private final Map<UUID, PausedCombat> pausedCombat = new ConcurrentHashMap<>();
    /**
     * Reconnected players whose combat should resume once completeResume runs. The original grace
     * entry rides along, so a second quit reuses the first snapshot.
     */
    private final Map<UUID, PendingResume> pendingResume = new ConcurrentHashMap<>();
    /**
     * When false, a rejoin triggers resumption directly. When true, resumption waits for a
     * handleAuthenticated call, and completeResume also checks the auth service.
     */
    private boolean authIntegrated;

    private record PausedCombat(long remainingMillis, UUID opponentUuid) { }

    private record PendingResume(long remainingMillis, UUID opponentUuid, GraceEntry originalEntry) { }

    /**
     * In-memory copies of the pending death and relocation flags that expireGrace sets for offline
     * players. A hit lets the join handlers apply the penalty at once, while the persisted DAO
     * flag covers server restarts.
     */
    private final Set<UUID> pendingDeathHotCache = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pendingTeleportHotCache = ConcurrentHashMap.newKeySet();

    public CombatLogService(FensaFenPlugin plugin,
            CombatLogDao combatLogDao,
            TeamsService teamsService,
            DiscordRelayService relayService,
            CombatLogConfig config) {
        this.plugin = plugin;
        this.combatLogDao = combatLogDao;
        this.teamsService = teamsService;
        this.relayService = relayService;
        this.config = config;
        this.killBus = plugin.killAttributionBus();
    }

    public void initialize() {
        combatLogDao.initializeSchema();
    }

    public void shutdown() {
        // Cancelling every timeout means players still in grace at shutdown are never penalised.
        // Only flags already persisted through the DAO survive, since all in-memory state is
        // cleared below.
        for (GraceEntry entry : graceEntries.values()) {
            entry.timeoutTask().cancel();
        }
        for (Map.Entry<UUID, BossBar> entry : bossBars.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                player.hideBossBar(entry.getValue());
            }
        }
        bossBars.clear();
        graceEntries.clear();
        combatExpiry.clear();
        barTotalMillis.clear();
        opponents.clear();
        pausedCombat.clear();
        pendingResume.clear();
        pendingDeathHotCache.clear();
        pendingTeleportHotCache.clear();
    }

    public void setAuthIntegrated(boolean authIntegrated) {
        this.authIntegrated = authIntegrated;
    }

    public boolean isInCombat(UUID playerUuid) {
        Long expiry = combatExpiry.get(playerUuid);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    public CombatLogConfig config() {
        return config;
    }

    public void recordHit(Player attacker, Player victim) {
        // Teammates never tag each other, whatever they hold.
        if (teamsService.areTeammates(attacker.getUniqueId(), victim.getUniqueId())) {
            return;
        }
        if (!qualifiesForCombatTag(attacker, victim)) {
            return;
        }
        // Both players are escalated with the same timestamp and the opponent links are
        // overwritten in both directions, so the latest hit defines each player's opponent. Any
        // paused state is dropped because a fresh fight replaces waiting for a logged-out
        // opponent.
        long now = System.currentTimeMillis();
        escalate(attacker, now);
        escalate(victim, now);
        opponents.put(attacker.getUniqueId(), victim.getUniqueId());
        opponents.put(victim.getUniqueId(), attacker.getUniqueId());
        pausedCombat.remove(attacker.getUniqueId());
        pausedCombat.remove(victim.getUniqueId());
    }

    private boolean qualifiesForCombatTag(Player attacker, Player victim) {
        // A designated weapon in the main hand tags on its own. Otherwise both players' teams must
        // be at war and the players must be within opponentRadiusBlocks of each other.
        if (isDesignatedWeapon(attacker.getInventory().getItemInMainHand())) {
            return true;
        }
        return teamsService.areTeamsAtWar(attacker.getUniqueId(), victim.getUniqueId())
                && withinProximity(attacker, victim, config.opponentRadiusBlocks());
    }

    private static boolean isDesignatedWeapon(ItemStack item) {
        if (item == null) {
            return false;
        }
        // Matches by material name. DIAMOND_SWORD and IRON_AXE count, while DIAMOND_PICKAXE does
        // not because it ends in KAXE rather than _AXE.
        String name = item.getType().name();
        return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.equals("MACE") || name.equals("TRIDENT");
    }

    private static boolean withinProximity(Player a, Player b, double radius) {
        // The world check runs first because Bukkit's distanceSquared rejects locations in
        // different worlds. Comparing squared values avoids a square root: radius 10 accepts a
        // squared distance up to 100.
        return a.getWorld().equals(b.getWorld())
                && a.getLocation().distanceSquared(b.getLocation()) <= radius * radius;
    }

    public void tagProximity(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        // Only starts a fresh tag. A player already in combat is not extended by proximity, unlike
        // with recordHit.
        if (!isInCombat(player.getUniqueId())) {
            escalate(player, System.currentTimeMillis());
        }
    }

    private void escalate(Player player, long now) {
        UUID uuid = player.getUniqueId();
        // A missing or expired entry counts as zero remaining, which selects a fresh tag. With
        // initial 15, increment 5 and max 30 seconds: a fresh tag gives 15000 ms, a hit with 12000
        // ms left gives min(17000, 30000) = 17000 ms, and a hit with 28000 ms left caps at 30000
        // ms.
        long expiry = combatExpiry.getOrDefault(uuid, 0L);
        long remaining = expiry > now ? expiry - now : 0L;
        boolean freshTag = remaining <= 0L;
        long newRemaining = freshTag
                ? config.initialSeconds() * 1000L
                : Math.min(remaining + config.incrementSeconds() * 1000L,
                        config.maxSeconds() * 1000L);
        combatExpiry.put(uuid, now + newRemaining);
        // The total is set to the new remaining time, so the bar refills on each escalation
        // instead of showing progress against the first tag.
        barTotalMillis.put(uuid, newRemaining);
        presentBossBar(player, now);
        sendCombatToClient(player, newRemaining, newRemaining);
        // The sound, action bar and relay alert fire only when a tag starts, not on each
        // extension.
        if (freshTag) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, SoundCategory.MASTER, 0.6f, 1.4f);
            player.sendActionBar(plugin.messages().line("combatlog.tag-active"));
            if (relayService != null) {
                relayService.relayCombatAlert(
                        "Combat tag",
                        player.getName() + " entered combat (" + config.initialSeconds() + "s).");
            }
        }
    }

    public void tick() {
        if (combatExpiry.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates a copied key list so endCombat can remove entries while the loop runs. Bars are
        // refreshed only for online players who have one, but an offline player's entry is still
        // ended when due.
        for (UUID uuid : List.copyOf(combatExpiry.keySet())) {
            long expiry = combatExpiry.getOrDefault(uuid, 0L);
            Player player = Bukkit.getPlayer(uuid);
            if (expiry <= now) {
                endCombat(uuid, player);
                continue;
            }
            if (player != null) {
                BossBar bar = bossBars.get(uuid);
                if (bar != null) {
                    refreshBar(player, bar, now);
                }
            }
        }
    }

    private void endCombat(UUID uuid, Player player) {
        // Always clears the timer, total and opponent link. An online player also gets the bar
        // hidden, a cleared message and a zero timer on the client bridge, while for an offline
        // one the state is only dropped.
        combatExpiry.remove(uuid);
        barTotalMillis.remove(uuid);
        opponents.remove(uuid);
        BossBar bar = bossBars.remove(uuid);
        if (player != null && bar != null) {
            player.hideBossBar(bar);
        }
        if (player != null) {
            player.sendActionBar(plugin.messages().line("combatlog.tag-cleared"));
            sendCombatToClient(player, 0L, 0L);
        }
    }

    public void handleDeath(Player player) {
        UUID uuid = player.getUniqueId();
        UUID opponentUuid = opponents.get(uuid);
        // The tag and opponent are read before any state is cleared, because the environmental
        // attribution below needs them.
        boolean wasTagged = isInCombat(uuid);
        // A direct kill by another player is published here, once; attributeEnvironmentalDeath
        // publishes only deaths without a direct killer, so no kill is published twice.
        Player killer = player.getKiller();
        if (killer != null && !killer.getUniqueId().equals(uuid)) {
            killBus.publishAttributedKill(killer, player);
        }
        attributeEnvironmentalDeath(player, opponentUuid, wasTagged);
        if (combatExpiry.containsKey(uuid)) {
            endCombat(uuid, player);
        }
        opponents.remove(uuid);
        pausedCombat.remove(uuid);
        pendingResume.remove(uuid);
        // The opponent's tag ends only if their own link still points at the dead player. If they
        // have since fought someone else, their tag and link stay.
        if (opponentUuid != null && uuid.equals(opponents.get(opponentUuid))) {
            if (combatExpiry.containsKey(opponentUuid)) {
                endCombat(opponentUuid, Bukkit.getPlayer(opponentUuid));
            } else {
                opponents.remove(opponentUuid);
            }
        }
        // Opponents whose timer was paused by this player's earlier quit are released, since there
        // is no one left to resume against.
        pausedCombat.entrySet().removeIf(entry -> uuid.equals(entry.getValue().opponentUuid()));
    }

    private void attributeEnvironmentalDeath(Player victim, UUID opponentUuid, boolean wasTagged) {
        // Credits the last opponent with a death that had no direct killer. This happens only when
        // the feature is enabled, the victim was tagged at death, the opponent is not the victim
        // and the opponent is online.
        if (!config.environmentalAttribution() || !wasTagged || opponentUuid == null) {
            return;
        }
        if (victim.getKiller() != null) {
            return;
        }
        if (opponentUuid.equals(victim.getUniqueId())) {
            return;
        }
        Player opponent = Bukkit.getPlayer(opponentUuid);
        if (opponent == null || !opponent.isOnline()) {
            return;
        }
        killBus.publishAttributedKill(opponent, victim);
    }

    // ── boss-bar presentation ────────────────────────────────────────

    /**
     * Shows the ticking combat timer as a boss bar only when the player's combat display
     * preference is {@link ClientBridgeService.CombatDisplay#BOSSBAR}. Otherwise any bar
     * already shown is hidden, so a preference change takes effect immediately.
     */
    private void presentBossBar(Player player, long now) {
        ClientBridgeService bridge = plugin.clientBridge();
        // Without a client bridge the boss bar is always used. With a bridge, any preference other
        // than BOSSBAR removes and hides an existing bar.
        if (bridge != null && bridge.prefs(player).combat() != ClientBridgeService.CombatDisplay.BOSSBAR) {
            BossBar existing = bossBars.remove(player.getUniqueId());
            if (existing != null) {
                player.hideBossBar(existing);
            }
            return;
        }
        // The initial name comes from the stored total and is replaced at once by refreshBar,
        // which also sets the real progress.
        BossBar bar = bossBars.computeIfAbsent(player.getUniqueId(),
                k -> BossBar.bossBar(
                        combatBarName(barTotalMillis.getOrDefault(player.getUniqueId(), 1L)),
                        1.0f, BossBar.Color.RED, BossBar.Overlay.PROGRESS));
        player.showBossBar(bar);
        refreshBar(player, bar, now);
    }

    /**
     * Sends the combat timer to the client bridge, when one is present, regardless of the
     * player's display preference.
     */
    private void sendCombatToClient(Player player, long remainingMillis, long totalMillis) {
        ClientBridgeService bridge = plugin.clientBridge();
        if (bridge != null) {
            bridge.sendCombat(player, remainingMillis, totalMillis);
        }
    }

    /**
     * Refreshes the boss-bar progress plus time remaining. Progress is relative to the
     * current total, so the bar is full again after every fresh tag or resume.
     */
    private void refreshBar(Player player, BossBar bar, long now) {
        long expiry = combatExpiry.getOrDefault(player.getUniqueId(), now);
        // The total is clamped to at least 1 to avoid dividing by zero, and progress is clamped to
        // 0..1. Example: a total of 15000 ms with expiry 6000 ms ahead gives progress 0.4 and a
        // name showing 6 seconds.
        long total = Math.max(1L, barTotalMillis.getOrDefault(player.getUniqueId(), 1L));
        long remaining = Math.max(0L, expiry - now);
        float progress = Math.max(0.0f, Math.min(1.0f, remaining / (float) total));
        bar.progress(progress);
        bar.name(combatBarName(remaining));
    }

    private Component combatBarName(long remainingMillis) {
        // Rounds up to whole seconds: 1 ms shows 1, 1000 ms shows 1, 1001 ms shows 2 and 0 shows
        // 0.
        long seconds = (remainingMillis + 999L) / 1000L;
        return plugin.messages().line("combatlog.bossbar", Map.of("time", String.valueOf(seconds)));
    }

    // ── quit / grace lifecycle ───────────────────────────────────────

    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // Drops any pause this player was waiting on, since they are leaving.
        pausedCombat.remove(uuid);
        PendingResume pending = pendingResume.remove(uuid);
        boolean tagged = isInCombat(uuid);
        long now = System.currentTimeMillis();
        // The remaining time is measured now, before the timer is removed below. The opponent link
        // is taken only when the player is tagged.
        long combatRemaining = tagged
                ? Math.max(0L, combatExpiry.getOrDefault(uuid, now) - now)
                : 0L;
        UUID opponentUuid = tagged ? opponents.remove(uuid) : null;

        // A player who quits again after rejoining, but before completeResume ran, is not in
        // combat yet. The pending resume then supplies the remaining time and opponent, so the
        // quit is still treated as a combat log.
        if (!tagged && pending != null) {
            tagged = true;
            combatRemaining = pending.remainingMillis();
            opponentUuid = pending.opponentUuid();
        }

        // The quitter's timer and bar are always torn down. The remaining time lives on only in
        // the grace entry.
        combatExpiry.remove(uuid);
        barTotalMillis.remove(uuid);
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) {
            player.hideBossBar(bar);
        }
        if (!tagged) {
            return;
        }

        // The opponent is paused only on a first quit, and only if they are still online and
        // tagged. Their remaining time is saved against the quitter, and their timer, link and bar
        // are removed so the timer does not run out while the quitter is away.
        if (pending == null && opponentUuid != null) {
            Player opponent = Bukkit.getPlayer(opponentUuid);
            if (opponent != null && opponent.isOnline() && isInCombat(opponentUuid)) {
                long opponentRemaining = Math.max(0L,
                        combatExpiry.getOrDefault(opponentUuid, now) - now);
                pausedCombat.put(opponentUuid, new PausedCombat(opponentRemaining, uuid));
                combatExpiry.remove(opponentUuid);
                barTotalMillis.remove(opponentUuid);
                opponents.remove(opponentUuid);
                BossBar opponentBar = bossBars.remove(opponentUuid);
                if (opponentBar != null) {
                    opponent.hideBossBar(opponentBar);
                }
                opponent.sendMessage(plugin.messages().get("combatlog.paused",
                        Map.of("player", player.getName())));
                sendCombatToClient(opponent, 0L, 0L);
            }
        }

        String inventoryData;
        String armorData;
        String deathLocation;
        // A repeat quit reuses the snapshot and location from the first disconnect, carried inside
        // the pending resume, rather than the current inventory.
        if (pending != null && pending.originalEntry() != null) {
            inventoryData = pending.originalEntry().inventoryData();
            armorData = pending.originalEntry().armorData();
            deathLocation = pending.originalEntry().deathLocation();
        } else {
            try {
                ItemStack[] storage = player.getInventory().getStorageContents();
                ItemStack offHand = player.getInventory().getItemInOffHand();
                ItemStack[] armorContents = player.getInventory().getArmorContents();
                // The off-hand is appended after the storage slots. For example, 36 storage slots
                // give a 37-element array with the off-hand at index 36, and restoreSnapshot
                // relies on this layout.
                ItemStack[] mainAndOffHand = Arrays.copyOf(storage, storage.length + 1);
                mainAndOffHand[storage.length] = offHand;
                inventoryData = serializeItems(mainAndOffHand);
                armorData = serializeItems(armorContents);
            } catch (IOException ex) {
                // A serialization failure propagates to the caller after the timers were already
                // cleared, so no grace entry, timeout or broadcast is created.
                throw new IllegalStateException("Failed to serialize combat logger inventory", ex);
            }
            deathLocation = serializeLocation(player.getLocation());
        }
        // Any older grace entry for this player is replaced. Its timeout is cancelled because it
        // would otherwise call expireGrace and remove the new entry.
        GraceEntry existing = graceEntries.remove(uuid);
        if (existing != null) {
            existing.timeoutTask().cancel();
        }
        // Seconds convert to server ticks at 20 per second, so 120 seconds is 2400 ticks. The
        // timeout runs asynchronously, so expireGrace does its DAO writes off the main thread and
        // hands world changes to runSync.
        long rejoinTicks = config.penaltyRejoinSeconds() * 20L;
        BukkitTask timeoutTask = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin,
                () -> expireGrace(uuid), rejoinTicks);
        GraceEntry entry = new GraceEntry(
                uuid,
                player.getName(),
                inventoryData,
                armorData,
                deathLocation,
                System.currentTimeMillis(),
                timeoutTask,
                combatRemaining,
                opponentUuid);
        graceEntries.put(uuid, entry);

        // Minutes use integer division with a floor of one: 90 seconds shows 1, 30 seconds shows 1
        // and 300 seconds shows 5.
        Map<String, String> placeholders = Map.of(
                "player",
                player.getName(),
                "minutes",
                String.valueOf(Math.max(1, config.penaltyRejoinSeconds() / 60)));
        Bukkit.broadcast(plugin.messages().line("combatlog.combat-logged-broadcast", placeholders));
        if (relayService != null) {
            relayService.relayCombatAlert(
                    "Combat log",
                    plugin.messages().plain("combatlog.combat-logged-relay", placeholders));
        }
    }

    public void handleJoin(Player player) {
        // Rejoining within the grace window cancels the timeout, so the penalty never runs, and
        // this join returns before the pending-death checks.
        GraceEntry activeGrace = graceEntries.remove(player.getUniqueId());
        if (activeGrace != null) {
            activeGrace.timeoutTask().cancel();
            player.sendMessage(plugin.messages().get("combatlog.reconnect-safe"));
            if (relayService != null) {
                relayService.relayCombatAlert(
                        "Combat grace cleared",
                        player.getName() + " reconnected before the penalty fired.");
            }
            // Combat resumes only if time was left and an opponent was known. Without auth
            // integration the resume is scheduled right away; otherwise it waits for a
            // handleAuthenticated call.
            if (activeGrace.combatRemainingMillis() > 0L && activeGrace.opponentUuid() != null) {
                pendingResume.put(player.getUniqueId(), new PendingResume(
                        activeGrace.combatRemainingMillis(),
                        activeGrace.opponentUuid(),
                        activeGrace));
                if (!authIntegrated) {
                    handleAuthenticated(player);
                }
            }
            return;
        }
        UUID uuid = player.getUniqueId();
        // Fast path: the in-memory flag set by expireGrace applies the penalty at once. The
        // persisted flag is cleared in the background so the penalty is not applied again on a
        // later join.
        if (pendingDeathHotCache.remove(uuid)) {
            applyDeferredDeath(player);
            Bukkit.getScheduler().runTaskAsynchronously(plugin,
                    () -> combatLogDao.consumePendingDeath(uuid));
            return;
        }
        // Slow path: check for a persisted pending-death flag off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            if (!combatLogDao.consumePendingDeath(uuid)) {
                return;
            }
            // The DAO call reports whether a flag was present. The penalty is then applied back on
            // the main thread, and skipped if the player left in the meantime.
            runSync(() -> {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null && online.isOnline()) {
                    applyDeferredDeath(online);
                }
            });
        });
    }

    // ── reconnect resume (after authentication) ──────────────────────

    public void handleAuthenticated(Player player) {
        // Players without a pending resume are ignored, so calling this on every login does
        // nothing for them.
        if (!pendingResume.containsKey(player.getUniqueId())) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // Resume after a 20-tick delay.
        Bukkit.getScheduler().runTaskLater(plugin, () -> completeResume(uuid), 20L);
    }

    private void completeResume(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            return;
        }
        // When auth is integrated and the player is not authenticated yet, the pending entry is
        // left in place. A later handleAuthenticated call can then schedule another attempt.
        if (authIntegrated && !isAuthenticatedNow(player)) {
            return;
        }
        // Removing the entry here makes each pending resume complete at most once, even if several
        // delayed attempts were scheduled.
        PendingResume pending = pendingResume.remove(uuid);
        if (pending == null) {
            return;
        }
        Player opponent = pending.opponentUuid() == null
                ? null
                : Bukkit.getPlayer(pending.opponentUuid());
        // With the opponent gone, paused entries caused by this player are discarded, and the
        // reconnecter is not re-tagged.
        if (opponent == null || !opponent.isOnline()) {
            pausedCombat.values().removeIf(entry -> uuid.equals(entry.opponentUuid()));
            player.sendMessage(plugin.messages().get("combatlog.resume-opponent-offline"));
            return;
        }

        // Resume the reconnecter's own timer at the remaining value, always.
        resumeCombat(player, pending.remainingMillis());
        // Tell the opponent where the reconnecting player is and, through the client
        // bridge when present, send a waypoint for that location.
        Location loc = player.getLocation();
        Map<String, String> placeholders = Map.of(
                "player", player.getName(),
                "x", String.valueOf(loc.getBlockX()),
                "y", String.valueOf(loc.getBlockY()),
                "z", String.valueOf(loc.getBlockZ()));
        opponent.sendMessage(plugin.messages().get("combatlog.opponent-returned", placeholders));
        ClientBridgeService bridge = plugin.clientBridge();
        if (bridge != null) {
            bridge.sendOpponentLocation(opponent, player.getName(),
                    loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        }

        // Resume the opponent only if their pause was caused by this player and they are in range.
        PausedCombat paused = pausedCombat.get(opponent.getUniqueId());
        // The pause is consumed whenever this player caused it. The opponent's timer restarts only
        // if they are in the same world, within opponentRadiusBlocks and not already in a new
        // fight; otherwise the pause is simply dropped.
        boolean opponentResumed = false;
        if (paused != null && uuid.equals(paused.opponentUuid())) {
            pausedCombat.remove(opponent.getUniqueId());
            double radius = config.opponentRadiusBlocks();
            boolean inRange = opponent.getWorld().equals(player.getWorld())
                    && opponent.getLocation().distanceSquared(loc) <= radius * radius;
            if (inRange && !isInCombat(opponent.getUniqueId())) {
                resumeCombat(opponent, paused.remainingMillis());
                opponentResumed = true;
            }
        }

        // The reconnecter always points at this opponent. The back link is set only if the
        // opponent resumed or is idle, so an opponent already fighting someone else keeps that
        // link.
        opponents.put(uuid, opponent.getUniqueId());
        if (opponentResumed || !isInCombat(opponent.getUniqueId())) {
            opponents.put(opponent.getUniqueId(), uuid);
        }
    }

    private boolean isAuthenticatedNow(Player player) {
        // An absent auth module counts as authenticated, through orElse(true).
        return plugin.moduleManager().module("auth-system", HybridAuthModule.class)
                .map(HybridAuthModule::authService)
                .map(auth -> auth.isAuthenticated(player))
                .orElse(true);
    }

    private void resumeCombat(Player player, long remainingMillis) {
        long now = System.currentTimeMillis();
        // At least one second of combat on resume.
        long remaining = Math.max(1000L, remainingMillis);
        UUID uuid = player.getUniqueId();
        combatExpiry.put(uuid, now + remaining);
        // The total equals the remaining time, so the bar starts full. Example: 300 ms left at
        // disconnect becomes 1000 ms and shows 1 second.
        barTotalMillis.put(uuid, remaining);
        presentBossBar(player, now);
        player.sendActionBar(plugin.messages().line("combatlog.resumed",
                Map.of("time", String.valueOf((remaining + 999L) / 1000L))));
        sendCombatToClient(player, remaining, remaining);
    }

    private void expireGrace(UUID playerUuid) {
        // Removal guards against a rejoin: handleJoin removes the entry first, so a timeout that
        // still fires finds nothing and returns.
        GraceEntry entry = graceEntries.remove(playerUuid);
        if (entry == null) {
            return;
        }

        // Runs on the asynchronous timeout thread. The snapshot keeps the serialized items,
        // location and disconnect time for recoverLatestSnapshot, and its id is stored on the
        // alert row.
        long snapshotId = combatLogDao.insertSnapshot(
                entry.playerUuid(),
                entry.inventoryData(),
                entry.armorData(),
                entry.deathLocation(),
                entry.disconnectedAt());
        combatLogDao.insertAlert(
                entry.playerUuid(),
                entry.playerName(),
                snapshotId,
                entry.deathLocation(),
                System.currentTimeMillis());

        Map<String, String> placeholders = Map.of("player", entry.playerName());
        if (relayService != null) {
            relayService.relayCombatAlert(
                    "Combat penalty executed",
                    entry.playerName() + " failed to reconnect within the grace window and was slain.");
        }

        // Dropping items, spawning the marker, broadcasting and the remaining map updates move to
        // the main thread.
        runSync(() -> {
            // Release and notify opponents whose combat was paused by this player.
            for (Map.Entry<UUID, PausedCombat> paused : pausedCombat.entrySet()) {
                // Removing entries while iterating a ConcurrentHashMap entry set is permitted and
                // does not break the loop.
                if (entry.playerUuid().equals(paused.getValue().opponentUuid())) {
                    pausedCombat.remove(paused.getKey());
                    Player waiting = Bukkit.getPlayer(paused.getKey());
                    if (waiting != null && waiting.isOnline()) {
                        waiting.sendMessage(plugin.messages().get("combatlog.opponent-slain",
                                Map.of("player", entry.playerName())));
                    }
                }
            }
            opponents.remove(entry.playerUuid());
            // Items are dropped at the death location while the logged-out player still holds
            // them. applyDeferredDeath later clears that inventory, so the items do not exist
            // twice. A deserialization failure throws here and stops the rest of this task.
            dropSerializedItems(entry);
            spawnPenaltyMarker(entry);
            Bukkit.broadcast(plugin.messages().line("combatlog.penalty-death-broadcast", placeholders));
            Player onlinePlayer = Bukkit.getPlayer(entry.playerUuid());
            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                // An online player is penalised immediately and gets no relocation. Only the
                // offline branch queues the teleport.
                applyDeferredDeath(onlinePlayer);
            } else {
                // Offline: remember the death and relocation penalties for the next join,
                // both in memory and persisted off the main thread.
                pendingDeathHotCache.add(entry.playerUuid());
                Bukkit.getScheduler().runTaskAsynchronously(plugin,
                        () -> combatLogDao.markPendingDeath(entry.playerUuid(),
                                System.currentTimeMillis()));
                pendingTeleportHotCache.add(entry.playerUuid());
                Bukkit.getScheduler().runTaskAsynchronously(plugin,
                        () -> combatLogDao.markLocationPenalty(entry.playerUuid(),
                                System.currentTimeMillis()));
            }
        });
    }

    /**
     * Applies the combat-log penalty to a player: clears the inventory, applies the
     * lifesteal loss, wipes the saved auth state and notifies the player.
     */
    private void applyDeferredDeath(Player player) {
        clearPlayerInventory(player);
        applyLifestealPenalty(player);
        // Wipe the saved state so the cleared inventory isn't restored later.
        plugin.moduleManager().module("auth-system", HybridAuthModule.class)
                .map(HybridAuthModule::authService)
                .ifPresent(auth -> auth.wipeSavedState(player));
        player.sendMessage(plugin.messages().get("combatlog.penalty-applied-self"));
    }

    /**
     * Optional lifesteal hookup: the configured heart loss comes off the player's base
     * max health. Only applies when the lifesteal module is enabled in the config.
     */
    private void applyLifestealPenalty(Player player) {
        // The configured value is subtracted from the base max health as-is, never going below
        // 2.0. Base 20 with a loss of 4 gives 16, base 4 gives 2, and base 2 stays unchanged
        // because reduced is not below current. Current health is lowered to fit the new maximum.
        if (config.lifestealHeartLoss() <= 0) {
            return;
        }
        // Needs both a positive loss and the modules.lifesteal flag in the plugin config, which
        // defaults to false.
        if (!plugin.getConfig().getBoolean("modules.lifesteal", false)) {
            return;
        }
        AttributeInstance instance = player.getAttribute(Attribute.MAX_HEALTH);
        if (instance == null) {
            return;
        }
        double floor = 2.0D; // one heart
        double current = instance.getBaseValue();
        double reduced = Math.max(floor, current - config.lifestealHeartLoss());
        if (reduced < current) {
            instance.setBaseValue(reduced);
            if (player.getHealth() > reduced) {
                player.setHealth(reduced);
            }
        }
    }

    /**
     * Spawns the penalty marker: a custom-named, non-persistent entity at the original
     * death location carrying the victim's name, removed after the configured lifespan.
     * Best-effort: a failed spawn is only logged.
     */
    private void spawnPenaltyMarker(GraceEntry entry) {
        if (!config.markerEnabled()) {
            return;
        }
        Location location = deserializeLocation(entry.deathLocation());
        if (location == null || location.getWorld() == null) {
            return;
        }
        try {
            // Runs on the main thread from expireGrace. The marker is not persistent, so it is not
            // saved with the chunk and a restart leaves no copy behind.
            Entity marker = location.getWorld().spawnEntity(location, config.markerEntityType());
            marker.customName(plugin.messages().line("combatlog.marker-name",
                    Map.of("player", entry.playerName())));
            marker.setCustomNameVisible(true);
            marker.setPersistent(false);
            // Mobs lose awareness so the marker stands still. Living entities may despawn when far
            // away and cannot pick up the dropped items around them.
            if (marker instanceof Mob mob) {
                mob.setAware(false);
            }
            if (marker instanceof LivingEntity living) {
                living.setRemoveWhenFarAway(true);
                living.setCanPickupItems(false);
            }
            // The lifespan in seconds becomes ticks at 20 per second. The removal checks isValid
            // because the entity may already have despawned or been killed.
            long lifespanTicks = config.markerLifespanSeconds() * 20L;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (marker.isValid()) {
                    marker.remove();
                }
            }, lifespanTicks);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            plugin.getLogger().warning("[CombatLog] Could not spawn penalty marker ("
                    + config.markerEntityType() + "): " + ex.getMessage());
        }
    }

    /**
     * Relocation join hook: teleports the player to their respawn point, or the world
     * spawn if none is set, when a location penalty is pending.
     */
    public void handleLocationPenaltyJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // Uses the same hot-cache and persisted-flag scheme as the pending death in handleJoin,
        // applied to relocation.
        if (pendingTeleportHotCache.remove(uuid)) {
            teleportToRespawn(player);
            Bukkit.getScheduler().runTaskAsynchronously(plugin,
                    () -> combatLogDao.consumeLocationPenalty(uuid));
            return;
        }
        // Slow path mirrors handleJoin: check for a persisted flag off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            if (!combatLogDao.consumeLocationPenalty(uuid)) {
                return;
            }
            runSync(() -> {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null && online.isOnline()) {
                    teleportToRespawn(online);
                }
            });
        });
    }

    private void teleportToRespawn(Player player) {
        // Falls back to the spawn of the world the player is currently in.
        Location respawn = player.getRespawnLocation();
        if (respawn == null) {
            respawn = player.getWorld().getSpawnLocation();
        }
        player.teleport(respawn);
        player.sendMessage(plugin.messages().get("combatlog.penalty-relocated"));
    }

    public CompletableFuture<Void> recoverLatestSnapshot(CommandSender sender, Player target) {
        // The snapshot lookup runs on the common pool, since no executor is given. The restore
        // runs on the main thread, and the snapshot is deleted only after the restore completed
        // without error, so a failed restore keeps it for another try.
        CompletableFuture<Optional<CombatLogSnapshotRecord>> snapshotFuture = CompletableFuture.supplyAsync(
                () -> combatLogDao.findLatestSnapshot(target.getUniqueId()));
        return snapshotFuture.thenCompose(optionalSnapshot -> {
            if (optionalSnapshot.isEmpty()) {
                // A missing snapshot is reported to the sender, and the returned future completes
                // normally.
                runSync(() -> sender.sendMessage(plugin.messages().get("combatlog.recover-not-found")));
                return CompletableFuture.completedFuture(null);
            }
            CombatLogSnapshotRecord snapshot = optionalSnapshot.get();
            return runSyncFuture(() -> restoreSnapshot(sender, target, snapshot))
                    .thenCompose(ignored -> CompletableFuture.runAsync(() -> combatLogDao.deleteSnapshot(snapshot.snapshotId())));
        });
    }

    private void restoreSnapshot(CommandSender sender, Player target, CombatLogSnapshotRecord snapshot) {
        Location location = deserializeLocation(snapshot.deathLocation());
        // Loose Item entities in a box extending recoveryRadiusBlocks each way from the death
        // location are removed first. This keeps the items dropped at expiry from being both on
        // the ground and restored; any other dropped items in that box are removed too.
        if (location != null && location.getWorld() != null) {
            double radius = config.recoveryRadiusBlocks();
            for (Entity entity : location.getWorld().getNearbyEntities(location, radius, radius, radius,
                    candidate -> candidate instanceof Item)) {
                entity.remove();
            }
        }
        try {
            ItemStack[] mainAndOffHand = deserializeItems(snapshot.inventoryData());
            ItemStack[] armor = deserializeItems(snapshot.armorData());
            // Arrays of 41 or more slots are treated as full inventory contents. Shorter ones
            // follow the handleQuit layout, with the last element as the off-hand: 37 elements
            // restore 36 storage slots plus the off-hand, and an empty array gives no storage
            // items and a null off-hand.
            if (mainAndOffHand.length >= 41) {
                target.getInventory().setContents(mainAndOffHand);
            } else {
                int storageLength = Math.max(0, mainAndOffHand.length - 1);
                target.getInventory().setStorageContents(Arrays.copyOf(mainAndOffHand, storageLength));
                target.getInventory().setItemInOffHand(mainAndOffHand.length > 0
                        ? mainAndOffHand[mainAndOffHand.length - 1]
                        : null);
            }
            // Armour is replaced separately because it is stored in its own serialized array.
            target.getInventory().setArmorContents(armor);
            sender.sendMessage(plugin.messages().get("combatlog.recover-success",
                    Map.of("player", target.getName())));
        } catch (IOException | ClassNotFoundException ex) {
            // Wrapping the failure in IllegalStateException makes runSyncFuture complete
            // exceptionally, which skips the snapshot deletion.
            throw new IllegalStateException("Failed to restore combat snapshot", ex);
        }
    }

    private void dropSerializedItems(GraceEntry entry) {
        Location location = deserializeLocation(entry.deathLocation());
        if (location == null || location.getWorld() == null) {
            return;
        }
        try {
            // Storage, off-hand and armour all drop at the same location.
            dropAll(location, deserializeItems(entry.inventoryData()));
            dropAll(location, deserializeItems(entry.armorData()));
        } catch (IOException | ClassNotFoundException ex) {
            throw new IllegalStateException("Failed to drop combat logged inventory", ex);
        }
    }

    private void dropAll(Location location, ItemStack[] items) {
        if (items == null) {
            return;
        }
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // Each stack is cloned before dropping, and null and air slots are skipped.
            location.getWorld().dropItemNaturally(location, item.clone());
        }
    }

    /**
     * Empties storage, armour, and off-hand slots.
     */
    private void clearPlayerInventory(Player player) {
        // Armour and off-hand are reset explicitly after clear(), and updateInventory resends the
        // emptied inventory to the client.
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
        player.updateInventory();
    }

    /** Completes only after the wrapped world/entity mutation has actually run on the main thread. */
    private CompletableFuture<Void> runSyncFuture(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Catching Throwable sends any failure, errors included, to the future instead of leaving
        // it pending forever.
        runSync(() -> {
            try {
                runnable.run();
                future.complete(null);
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    private void runSync(Runnable runnable) {
        // Runs the task inline on the main thread and otherwise schedules it for the next server
        // tick, so callers on the main thread see the effect immediately.
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    private String serializeLocation(Location location) {
        World world = location.getWorld();
        // The format is world;x;y;z;yaw;pitch, for example world;10.5;64.0;-3.25;90.0;0.0. A
        // location without a world is stored under the name world.
        String worldName = world == null ? "world" : world.getName();
        return worldName + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ() + ";"
                + location.getYaw() + ";" + location.getPitch();
    }

    private Location deserializeLocation(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String[] parts = raw.split(";");
        // Blank input, fewer than six fields or an unloaded world yield null, which callers treat
        // as nothing to drop, mark or clear. Malformed numbers throw NumberFormatException.
        if (parts.length < 6) {
            return null;
        }
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        return new Location(world,
                Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]),
                Double.parseDouble(parts[3]),
                Float.parseFloat(parts[4]),
                Float.parseFloat(parts[5]));
    }

    private String serializeItems(ItemStack[] items) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream data = new BukkitObjectOutputStream(output)) {
            // The count is written first so deserializeItems can size its array. Null slots are
            // written as nulls, which keeps slot positions intact, and the bytes are Base64
            // encoded so they can be stored as text.
            data.writeInt(items.length);
            for (ItemStack item : items) {
                data.writeObject(item);
            }
        }
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    private ItemStack[] deserializeItems(String serialized) throws IOException, ClassNotFoundException {
        byte[] data = Base64.getDecoder().decode(serialized);
        try (BukkitObjectInputStream input = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            // Reads back the count and then exactly that many objects, each cast to ItemStack,
            // keeping the original slot order.
            int length = input.readInt();
            ItemStack[] items = new ItemStack[length];
            for (int index = 0; index < length; index++) {
                items[index] = (ItemStack) input.readObject();
            }
            return items;
        }
    }

    /**
     * Holds everything needed to penalise or forgive a logged-out player: the serialized inventory
     * and location captured at quit, the disconnect time later used as the snapshot time, and the
     * timeout task that handleJoin cancels.
     */
    private record GraceEntry(
            UUID playerUuid,
            String playerName,
            String inventoryData,
            String armorData,
            String deathLocation,
            long disconnectedAt,
            BukkitTask timeoutTask,
            // Pause payload: this player's remaining combat timer at disconnect and the
            // opponent to resume combat against.
            long combatRemainingMillis,
            UUID opponentUuid) {
    }
}
