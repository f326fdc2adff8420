package com.fensafen.module.grace;

import com.fensafen.FensaFenPlugin;
import com.fensafen.config.MessageService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/**
 * Owns the global "Grace Period": a server-wide timer during which PvP and
 * explosions are disabled.
 *
 * <p><b>State machine.</b> The Grace Period is always exactly one of:
 * <ul>
 *   <li><b>INACTIVE</b> — {@code endMillis <= now} (the default and after {@link #stop()}).</li>
 *   <li><b>ACTIVE</b> — {@code endMillis > now}; the timer is ticking in real time.</li>
 * </ul>
 * Expiry is a one-shot transition out of ACTIVE: {@link #tick()} detects the crossing,
 * an atomic flag ensures the end transition is scheduled once per activation, and that
 * transition runs on the main thread, finishing with {@link #triggerGraceEndSequence()}.
 *
 * <p><b>Clock integrity.</b> Elapsed time is computed exclusively from
 * {@link System#currentTimeMillis()} against the persisted absolute
 * {@code grace_end_time}. Because the countdown is derived (not decremented by tick
 * count), a server freeze produces a correct, instant catch-up on the next tick and
 * expiry still fires at the right wall-clock moment.
 *
 * <p><b>Persistence.</b> {@code grace_start_time} and {@code grace_end_time} are stored
 * as absolute epoch-millisecond longs in the shared {@code server_settings} table, so an
 * active Grace survives restarts/crashes and the remaining duration is mathematically
 * correct on resume.
 *
 * <p><b>Threading.</b> The cross-thread surface is volatile longs + an
 * {@link AtomicBoolean}; the expiry transition is run on the main thread via
 * {@code runTask}, and setting writes/deletes run {@code runTaskAsynchronously}, one after
 * another in the order they were asked for.
 */
public final class GraceService {

    /**
     * Both values are epoch milliseconds stored as decimal strings in server_settings; a missing
     * or unparsable end value means no Grace is saved.
     */
    static final String KEY_END = "grace_end_time";
    static final String KEY_START = "grace_start_time";

    /**
     * Matches one segment of digits followed by a unit letter. The parse loop also requires the
     * segments to sit back to back with nothing between them.
     */
    private static final Pattern DURATION_TOKEN = Pattern.compile("(\\d+)([dhms])");

    private final FensaFenPlugin plugin;
    private final MessageService messages;
    private final DataSource dataSource;
    private final BossBar.Color barColor;

    /** Absolute Grace Period end (epoch ms). {@code <= now} means INACTIVE. */
    private volatile long endMillis;
    /** Absolute activation/baseline time (epoch ms) used to compute bar progress. */
    private volatile long startMillis;

    /** Re-entrancy guard: ensures the expiry transition fires exactly once per activation. */
    private final AtomicBoolean ending = new AtomicBoolean(false);

    /** The last setting write or delete asked for; the next one runs after it. */
    private CompletableFuture<Void> settingTasks = CompletableFuture.completedFuture(null);

    /** Cached BossBar instance (cheap to reuse; only its title/progress change). */
    private BossBar graceBar;

    public GraceService(FensaFenPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.messages();
        this.dataSource = plugin.database().dataSource();
        this.barColor = parseBarColor(plugin.getConfig().getString("grace.bar-color", "GREEN"));
    }

    // ---------------------------------------------------------------- lifecycle

    /** Ensures the settings table exists and resumes any saved Grace. */
    public void initialize() {
        initSchema();
        graceBar = BossBar.bossBar(
                Component.text("Grace Period"), 1.0f, barColor, BossBar.Overlay.PROGRESS);

        // parseLongOrZero turns a null or non-numeric stored value into 0, so corrupt data is
        // treated as "no saved Grace" rather than failing startup.
        Optional<Long> savedEnd = readSetting(KEY_END).map(GraceService::parseLongOrZero);
        if (savedEnd.isEmpty() || savedEnd.get() <= 0L) {
            return; // No saved Grace to resume.
        }

        long now = System.currentTimeMillis();
        long end = savedEnd.get();
        if (end <= now) {
            // The Grace expired while the server was offline — already INACTIVE.
            clearPersisted();
            return;
        }

        // Resume an active Grace. startMillis is restored so the bar's progress math is
        // consistent; if the start was never persisted, treat "now" as the baseline (the
        // bar simply shows the correct remaining duration).
        this.endMillis = end;
        // The bar's progress is computed against this baseline, so restoring the original start
        // keeps a resumed bar at the same fraction it showed before the restart.
        this.startMillis = readSetting(KEY_START).map(GraceService::parseLongOrZero).filter(v -> v > 0L).orElse(now);
        showToAll();
        refreshBar(now);
        plugin.getLogger().info("[Grace] Resumed an active Grace Period ("
                + formatDuration(end - now) + " remaining).");
    }

    public void shutdown() {
        if (graceBar != null) {
            hideFromAll();
        }
    }

    /** {@code true} while PvP should be disabled by the Grace Period. */
    public boolean isActive() {
        return endMillis > System.currentTimeMillis();
    }

    // --------------------------------------------------------------------- tick

    /**
     * Periodic check. Detects the ACTIVE → INACTIVE crossing from the real-time clock
     * and, exactly once per activation, schedules the end transition on the main thread.
     */
    public void tick() {
        // Read the volatile field once so every check below uses the same value even if stop() or
        // start() runs concurrently.
        long end = endMillis;
        // Zero means stop() or the end transition already cleared it. A positive end at or before
        // now means the deadline passed but the transition has not run yet.
        if (end <= 0L) {
            return; // No Grace is running.
        }
        long now = System.currentTimeMillis();
        long remaining = end - now;

        if (remaining > 0L) {
            refreshBar(now);
            return;
        }

        // The Grace has crossed its wall-clock deadline. Fire the discrete transition
        // exactly once. (The flip itself runs the end sequence, so a once-only flip
        // implies a once-only sequence.)
        if (ending.compareAndSet(false, true)) {
            // tick() can fire again before this task runs; the compareAndSet above keeps later
            // ticks from queuing a second run.
            Bukkit.getScheduler().runTask(plugin, this::fireGraceEnded);
        }
    }

    /** Main-thread side of the ACTIVE → INACTIVE transition. */
    private void fireGraceEnded() {
        // Skip if stop() or a fresh start() cleared the flag after this run was scheduled.
        if (!ending.compareAndSet(true, false)) {
            return;
        }
        // In-memory state is cleared before the bar is hidden and the title shown, so anything
        // reading isActive() during the end sequence already sees INACTIVE.
        endMillis = 0L;
        startMillis = 0L;
        clearPersisted();
        hideFromAll();
        triggerGraceEndSequence();
        plugin.getLogger().info("[Grace] The Grace Period has ended — PvP and explosions re-enabled.");
    }

    /**
     * Shows the end-of-Grace title to every online player and plays a dragon-growl
     * {@link Sound} at each player's location.
     */
    public void triggerGraceEndSequence() {
        // Title timing: 0.5 s fade-in, 3 s on screen, 1 s fade-out.
        Title title = Title.title(
                messages.line("grace.ended-title"),
                messages.line("grace.ended-subtitle"),
                Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(1000)));

        // Global feedback reaching every player on every world.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.showTitle(title);
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, SoundCategory.MASTER, 1.0f, 1.0f);
        }
    }

    // ------------------------------------------------------------ BossBar UI

    /** Shows the Grace BossBar to a player who joins while a Grace is already active. */
    public void onPlayerJoin(Player player) {
        if (isActive() && graceBar != null) {
            player.showBossBar(graceBar);
        }
    }

    private void refreshBar(long now) {
        // Example: start 0, end 600,000 (10 min), now 150,000 gives remaining 450,000 / total
        // 600,000 = progress 0.75.
        long remaining = Math.max(0L, endMillis - now);
        // The floor of 1 avoids division by zero when end equals start.
        long total = Math.max(1L, endMillis - startMillis);
        // The clamp keeps progress inside 0..1, the range a BossBar takes, even if the clock runs
        // behind startMillis.
        float progress = (float) Math.max(0.0, Math.min(1.0, remaining / (double) total));

        // graceBar is created in initialize(), so this must not run before initialize().
        graceBar.progress(progress);
        graceBar.name(messages.line("grace.bar-title", Map.of("time", formatDuration(remaining))));
    }

    private void showToAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.showBossBar(graceBar);
        }
    }

    private void hideFromAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.hideBossBar(graceBar);
        }
    }

    // ------------------------------------------------------------- mutations

    /** Starts a brand-new Grace of {@code durationMillis}, replacing any active one. */
    public void start(long durationMillis) {
        long now = System.currentTimeMillis();
        this.startMillis = now;
        this.endMillis = now + durationMillis;
        // Re-arms the once-only latch. An expiry run still queued from the previous activation
        // then finds the flag false and does nothing.
        this.ending.set(false);

        // The absolute start and end are written rather than a remaining duration, so a restart
        // resumes at the correct wall-clock deadline.
        persist(now, endMillis);
        showToAll();
        refreshBar(now);
        plugin.getServer().broadcast(messages.line("grace.started",
                Map.of("time", formatDuration(durationMillis))));
    }

    /**
     * Adds {@code extraMillis} to an active Grace. Because the timer is the absolute
     * {@link #endMillis} minus wall-clock, this is a single-step addition to the target
     * timestamp. Returns {@code false} (no-op) if no Grace is active.
     */
    public boolean addTime(long extraMillis) {
        if (!isActive()) {
            return false;
        }
        // Only the end moves, so total time grows along with remaining time. Example: 10 min Grace
        // with 5 min left, plus 10 min, gives 15 of 20 min and a bar at 0.75.
        this.endMillis += extraMillis;
        // Only the end key is rewritten; the stored start keeps its original value.
        persistEnd(this.endMillis);
        long now = System.currentTimeMillis();
        refreshBar(now);

        plugin.getServer().broadcast(messages.line("grace.added", Map.of(
                "time", formatDuration(extraMillis),
                "remaining", formatDuration(endMillis - now))));
        return true;
    }

    /**
     * Force-stops the Grace Period, always clearing state, storage and the bar. Returns
     * {@code false} (and broadcasts nothing) if none was set.
     */
    public boolean stop() {
        // Uses endMillis > 0, not isActive(). A Grace that has passed its deadline but not yet run
        // its end transition still counts as set and is broadcast as stopped.
        boolean wasActive = endMillis > 0L;
        this.endMillis = 0L;
        this.startMillis = 0L;
        // Reset the once-only latch here so a forced stop always re-arms cleanly, even if
        // it races an expiry crossing. Any in-flight fireGraceEnded() then finds the flag
        // already cleared.
        this.ending.set(false);
        clearPersisted();
        hideFromAll();
        if (wasActive) {
            plugin.getServer().broadcast(messages.line("grace.stopped"));
        }
        return wasActive;
    }

    // ------------------------------------------------------------- command util

    /**
     * Parses an admin-facing duration string into milliseconds.
     *
     * <p>Accepted form: one or more {@code <number><unit>} segments concatenated, with the
     * unit one of {@code d} (days), {@code h} (hours), {@code m} (minutes), {@code s}
     * (seconds). Examples: {@code "30m"}, {@code "2h"}, {@code "1d12h"}, {@code "90s"}.
     *
     * @throws IllegalArgumentException if the string is null/blank, contains an unknown
     *         unit, any invalid characters, or resolves to a non-positive duration
     */
    public static long parseDurationMillis(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("Empty duration");
        }
        // Lower-casing lets "1H30M" parse. Trimming happens after the blank check, so surrounding
        // spaces are allowed.
        String s = input.toLowerCase(Locale.ROOT).trim();

        Matcher matcher = DURATION_TOKEN.matcher(s);
        long total = 0L;
        int consumed = 0;
        boolean matchedAny = false;

        while (matcher.find()) {
            // A segment that does not start exactly where the previous one ended means skipped
            // characters. For example, "1h 30m" is rejected at the space, and "x5m" at the leading
            // "x".
            if (matcher.start() != consumed) {
                throw new IllegalArgumentException("Invalid duration: " + input);
            }
            matchedAny = true;
            // A digit run too long for a long throws NumberFormatException, a subclass of
            // IllegalArgumentException, so callers see the same exception type.
            long value = Long.parseLong(matcher.group(1));
            total += switch (matcher.group(2)) {
                case "d" -> value * 86_400_000L;
                case "h" -> value * 3_600_000L;
                case "m" -> value * 60_000L;
                case "s" -> value * 1_000L;
                // The regex restricts the unit to d, h, m or s, so this branch is never taken.
                default -> 0L;
            };
            consumed = matcher.end();
        }

        // The whole string must have been tiled by valid segments, and must be positive.
        if (!matchedAny || consumed != s.length() || total <= 0L) {
            throw new IllegalArgumentException("Invalid duration: " + input);
        }
        return total;
    }

    /** Formats a millisecond duration as {@code Dd Hh Mm Ss}, dropping leading zero units. */
    public static String formatDuration(long millis) {
        // Negative input formats as "0s", and sub-second remainders are truncated. Examples:
        // 3,723,000 gives "1h 2m 3s", 3,600,000 gives "1h 0m 0s", and 90,061,000 gives "1d 1h 1m
        // 1s".
        long totalSeconds = Math.max(0L, millis) / 1000L;
        long d = totalSeconds / 86_400L;
        long h = (totalSeconds % 86_400L) / 3_600L;
        long m = (totalSeconds % 3_600L) / 60L;
        long s = totalSeconds % 60L;

        StringBuilder sb = new StringBuilder();
        if (d > 0) {
            sb.append(d).append("d ");
        }
        if (d > 0 || h > 0) {
            sb.append(h).append("h ");
        }
        if (d > 0 || h > 0 || m > 0) {
            sb.append(m).append("m ");
        }
        sb.append(s).append("s");
        return sb.toString();
    }

    // ----------------------------------------------------------- persistence

    private void initSchema() {
        // The primary key on setting_key is the unique target that the ON CONFLICT upsert in
        // writeSetting relies on.
        String ddl = """
                CREATE TABLE IF NOT EXISTS server_settings (
                    setting_key TEXT PRIMARY KEY,
                    setting_value TEXT NOT NULL
                );
                """;
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            s.execute(ddl);
        } catch (SQLException ex) {
            // Propagates out of initialize(), so Grace does not start with a missing table.
            throw new IllegalStateException("Failed to initialize server_settings schema", ex);
        }
    }

    private Optional<String> readSetting(String key) {
        String sql = "SELECT setting_value FROM server_settings WHERE setting_key = ?";
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.ofNullable(rs.getString(1)) : Optional.empty();
            }
        } catch (SQLException ex) {
            // A read failure is treated like an absent key, so initialize() resumes nothing rather
            // than throwing.
            plugin.getLogger().warning("[Grace] Failed to read setting '" + key + "': " + ex.getMessage());
            return Optional.empty();
        }
    }

    private void persist(long start, long end) {
        // start and end are captured as values at call time; both writes run in order inside one
        // async task.
        runInOrder(() -> {
            writeSetting(KEY_START, Long.toString(start));
            writeSetting(KEY_END, Long.toString(end));
        });
    }

    private void persistEnd(long end) {
        runInOrder(() -> writeSetting(KEY_END, Long.toString(end)));
    }

    private void clearPersisted() {
        runInOrder(() -> {
            // The end key is deleted first. If the second delete fails, a leftover start alone is
            // ignored on the next load.
            deleteSetting(KEY_END);
            deleteSetting(KEY_START);
        });
    }

    // Each async task starts once the one asked for before it has ended, so a stop right after a
    // start deletes what the start wrote.
    private synchronized void runInOrder(Runnable task) {
        settingTasks = settingTasks.thenRunAsync(task, command -> Bukkit.getScheduler().runTaskAsynchronously(plugin, command));
    }

    private void writeSetting(String key, String value) {
        String sql = """
                INSERT INTO server_settings(setting_key, setting_value) VALUES (?, ?)
                ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value
                """;
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().warning("[Grace] Failed to write setting '" + key + "': " + ex.getMessage());
        }
    }

    private void deleteSetting(String key) {
        String sql = "DELETE FROM server_settings WHERE setting_key = ?";
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().warning("[Grace] Failed to delete setting '" + key + "': " + ex.getMessage());
        }
    }

    private static long parseLongOrZero(String raw) {
        try {
            return raw == null ? 0L : Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Called from the constructor after plugin is assigned, so the logger is available. Case and
     * surrounding spaces are ignored, so "red" is accepted.
     */
    private BossBar.Color parseBarColor(String raw) {
        if (raw != null) {
            try {
                return BossBar.Color.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("[Grace] Unknown bar-color '" + raw + "', defaulting to GREEN.");
            }
        }
        return BossBar.Color.GREEN;
    }
}
