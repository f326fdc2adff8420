/*
 * Keeps, per viewing player, the list of waypoints drawn as particle beams and synchronises it
 * with the database and the client. Persistent waypoints are written through the DAO on async
 * tasks and mirrored into the render cache. Transient copies, broadcast to teammates, live only in
 * the cache until they expire. Each database task hops back to the main thread through sync to
 * message players and push the list to the client bridge. A repeating main-thread task prunes
 * expired beams and draws the rest.
 */
package com.fensafen.module.waypoint;

import com.fensafen.FensaFenPlugin;
import com.fensafen.database.dao.TeamMemberRecord;
import com.fensafen.database.dao.WaypointDao;
import com.fensafen.module.teams.TeamsService;
import com.fensafen.module.teams.model.TeamDetails;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class WaypointManager {

    /**
     * renderBeam picks PERSONAL_COLOR for persistent waypoints and TEAM_COLOR for transient team
     * broadcasts.
     */
    private static final Color PERSONAL_COLOR = Color.fromRGB(64, 224, 255);
    private static final Color TEAM_COLOR = Color.fromRGB(255, 196, 0);

    private final FensaFenPlugin plugin;
    private final WaypointDao waypointDao;
    private final TeamsService teamsService;
    private final int beamHeight;
    private final long teamBroadcastMillis;

    /** Waypoints currently being rendered, keyed by the viewing player's UUID. */
    private final Map<UUID, CopyOnWriteArrayList<Waypoint>> renderByPlayer = new ConcurrentHashMap<>();
    private BukkitTask renderTask;

    public WaypointManager(FensaFenPlugin plugin, WaypointDao waypointDao, TeamsService teamsService) {
        this.plugin = plugin;
        this.waypointDao = waypointDao;
        this.teamsService = teamsService;
        // Values below 2 are raised to 2; with the default of 8, renderBeam draws 17 points at dy
        // = 0, 0.5 … 8.
        this.beamHeight = Math.max(2, plugin.getConfig().getInt("waypoint.beam-height", 8));
        // The seconds value is floored at 10, then multiplied by a long to get milliseconds: the
        // default 300 gives 300000 ms, and a configured 3 gives 10000 ms.
        this.teamBroadcastMillis = Math.max(10,
                plugin.getConfig().getInt("waypoint.team-broadcast-seconds", 300)) * 1000L;
    }

    public void start() {
        waypointDao.initializeSchema();
        // renderAll runs on the main thread every 10 ticks, after an initial 10-tick delay.
        renderTask = Bukkit.getScheduler().runTaskTimer(plugin, this::renderAll, 10L, 10L);
        // Seed cache for players already online (reload scenario).
        for (Player online : Bukkit.getOnlinePlayers()) {
            loadPlayer(online.getUniqueId());
        }
    }

    public void shutdown() {
        if (renderTask != null) { renderTask.cancel(); renderTask = null; }
        renderByPlayer.clear();
    }

    public void handleJoin(Player player) {
        loadPlayer(player.getUniqueId());
    }

    public void handleQuit(Player player) {
        // This drops unexpired team beams too, and loadPlayer restores only persisted waypoints,
        // so a rejoining player loses any broadcasts still active.
        renderByPlayer.remove(player.getUniqueId());
    }

    private void loadPlayer(UUID uuid) {
        // The database read runs off the main thread; the client push is scheduled back onto it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<Waypoint> persisted = waypointDao.listByOwner(uuid);
            CopyOnWriteArrayList<Waypoint> list = renderByPlayer.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>());
            // Only persistent entries are replaced. This keeps repeated loads from duplicating
            // them and keeps team beams that arrived before the load.
            list.removeIf(wp -> !wp.isTransient());
            list.addAll(persisted);
            sync(() -> pushToClient(uuid));
        });
    }

    private void pushToClient(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        // Skips silently if the player has left or no client bridge is installed; List.copyOf
        // hands the bridge an immutable snapshot.
        if (player == null || !player.isOnline() || plugin.clientBridge() == null) return;
        CopyOnWriteArrayList<Waypoint> list = renderByPlayer.get(uuid);
        plugin.clientBridge().sendWaypoints(player, list == null ? List.of() : List.copyOf(list));
    }

    public void setWaypoint(Player player, String name) {
        Location loc = player.getLocation();
        // Falls back to the name "world" when the location carries no world.
        String world = loc.getWorld() != null ? loc.getWorld().getName() : "world";
        UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The database write comes first, and the cache is then updated to match on the same
            // async task.
            waypointDao.upsert(uuid, world, name, loc.getX(), loc.getY(), loc.getZ());
            Waypoint wp = new Waypoint(uuid, name, world, loc.getX(), loc.getY(), loc.getZ(), 0L);
            CopyOnWriteArrayList<Waypoint> list = renderByPlayer.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>());
            // Cached names match case-insensitively, so setting "Home" replaces a cached "home";
            // transient beams with that name stay.
            list.removeIf(existing -> !existing.isTransient() && existing.name().equalsIgnoreCase(name));
            list.add(wp);
            sync(() -> {
                player.sendMessage(plugin.messages().get("waypoint.set",
                        Map.of("name", name)));
                pushToClient(uuid);
            });
        });
    }

    public void removeWaypoint(Player player, String name) {
        UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The DAO result chooses between the waypoint.removed and waypoint.not-found messages
            // below.
            boolean removed = waypointDao.delete(uuid, name);
            // Only remove non-transient waypoints from the render list so a live
            // team-broadcast beam with the same name is kept.
            CopyOnWriteArrayList<Waypoint> list = renderByPlayer.get(uuid);
            if (list != null) {
                list.removeIf(wp -> !wp.isTransient() && wp.name().equalsIgnoreCase(name));
            }
            sync(() -> {
                player.sendMessage(plugin.messages().get(removed ? "waypoint.removed" : "waypoint.not-found",
                        Map.of("name", name)));
                pushToClient(uuid);
            });
        });
    }

    public void listWaypoints(Player player) {
        UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Reads from the database, not the render cache, so transient team beams never appear
            // in the listing.
            List<Waypoint> list = waypointDao.listByOwner(uuid);
            sync(() -> {
                player.sendMessage(plugin.messages().get("waypoint.list-header",
                        Map.of("count", String.valueOf(list.size()))));
                for (Waypoint wp : list) {
                    player.sendMessage(plugin.messages().line("waypoint.list-entry", Map.of(
                            "name", wp.name(),
                            "x", String.valueOf((int) wp.x()),
                            "y", String.valueOf((int) wp.y()),
                            "z", String.valueOf((int) wp.z())
                    )));
                }
            });
        });
    }

    /**
     * Saves a persistent waypoint for the caller and broadcasts a transient copy
     * to all other online team members, expiring after the
     * {@code waypoint.team-broadcast-seconds} config value.
     */
    public void teamWaypoint(Player player, String name) {
        // teamsService is null when no teams module is present, and then nothing, not even the
        // personal waypoint, is saved.
        if (teamsService == null) {
            player.sendMessage(plugin.messages().get("waypoint.team-unavailable"));
            return;
        }
        // Caller always also gets the persistent waypoint.
        setWaypoint(player, name);

        // The cached team lookup runs on the calling thread; a player with no team keeps only the
        // personal waypoint queued above.
        Optional<TeamDetails> teamOpt = teamsService.cachedTeamByPlayer(player.getUniqueId());
        if (teamOpt.isEmpty()) {
            player.sendMessage(plugin.messages().get("waypoint.no-team"));
            return;
        }
        Location loc = player.getLocation();
        String world = loc.getWorld() != null ? loc.getWorld().getName() : "world";
        // All recipients share one expiry: a broadcast at time T with the default 300 s expires at
        // T + 300000 ms and is pruned on the next renderAll pass after that.
        long expiresAt = System.currentTimeMillis() + teamBroadcastMillis;
        int shared = 0;
        for (TeamMemberRecord member : teamOpt.get().members()) {
            Player online = Bukkit.getPlayer(member.playerUuid());
            // Skips offline members and the caller, so shared counts only the teammates who
            // actually received a beam.
            if (online == null || online.getUniqueId().equals(player.getUniqueId())) continue;
            Waypoint beam = new Waypoint(online.getUniqueId(), name, world,
                    loc.getX(), loc.getY(), loc.getZ(), expiresAt);
            // Appends without replacing same-named entries, so repeated broadcasts stack until
            // each one expires.
            renderByPlayer.computeIfAbsent(online.getUniqueId(), k -> new CopyOnWriteArrayList<>()).add(beam);
            online.sendMessage(plugin.messages().get("waypoint.team-received", Map.of(
                    "player", player.getName(), "name", name
            )));
            pushToClient(online.getUniqueId());
            shared++;
        }
        player.sendMessage(plugin.messages().get("waypoint.team-shared", Map.of(
                "name", name, "count", String.valueOf(shared)
        )));
    }

    /**
     * Per online player, this prunes expired transients, pushes the list only if something was
     * pruned, then draws beams in the player's current world.
     */
    private void renderAll() {
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            CopyOnWriteArrayList<Waypoint> list = renderByPlayer.get(player.getUniqueId());
            if (list == null || list.isEmpty()) continue;
            // Drop expired transients lazily; the client is only updated when
            // something was actually removed.
            if (list.removeIf(wp -> wp.isExpired(now))) {
                pushToClient(player.getUniqueId());
            }
            String world = player.getWorld().getName();
            for (Waypoint wp : list) {
                // Worlds are compared by name; waypoints in other worlds stay cached and reappear
                // when the player returns to that world.
                if (!wp.world().equals(world)) continue;
                renderBeam(player, wp);
            }
        }
    }

    /** Renders a particle column at a waypoint, visible only to the given player. */
    private void renderBeam(Player player, Waypoint wp) {
        Color color = wp.isTransient() ? TEAM_COLOR : PERSONAL_COLOR;
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.4f);
        // Half-block steps from 0 up to beamHeight inclusive; a height of 8 gives 17 particles.
        for (double dy = 0.0d; dy <= beamHeight; dy += 0.5d) {
            Location point = new Location(player.getWorld(), wp.x() + 0.5d, wp.y() + dy, wp.z() + 0.5d);
            // Spawning through the Player sends the particle only to that player, so each viewer
            // sees only their own beams.
            player.spawnParticle(Particle.DUST, point, 1, 0.0d, 0.0d, 0.0d, dust);
        }
    }

    /**
     * Runs the task on the main thread at the next tick, so async work can message players and use
     * the client bridge.
     */
    private void sync(Runnable runnable) {
        Bukkit.getScheduler().runTask(plugin, runnable);
    }
}
