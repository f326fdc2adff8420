/*
 * Runs player-to-player teleport requests and random teleports, both ending in a timed warmup
 * before the move. requestTpa stores one pending request per target, which acceptRequest or
 * denyRequest later consumes; acceptRequest and randomTeleport both pass beginChannel a supplier
 * of a future destination, and the countdown hands it to performTeleport when it ends. Two
 * concurrent maps hold the shared state: the request inbox keyed by target and the active warmups
 * keyed by mover. TeleportListener reads the warmup state and calls cancelChannel, and every
 * player-facing step after an async future is moved back onto the server thread.
 */
package com.fensafen.module.teleport;

import com.fensafen.FensaFenPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class TeleportEngine {

    private final FensaFenPlugin plugin;
    private final TeleportConfig config;

    /** Outstanding TPA requests keyed by the target's UUID - one inbox per player. */
    private final Map<UUID, PendingRequest> requestsByTarget = new ConcurrentHashMap<>();

    /** Active warmups keyed by the mover's UUID. */
    private final Map<UUID, Channel> channelsByMover = new ConcurrentHashMap<>();

    public TeleportEngine(FensaFenPlugin plugin, TeleportConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Cancels every running warmup and drops all pending requests. */
    public void shutdown() {
        // Tasks are cancelled before the map is cleared, so no countdown can fire a teleport after
        // shutdown.
        for (Channel channel : channelsByMover.values()) {
            channel.task.cancel();
        }
        channelsByMover.clear();
        requestsByTarget.clear();
    }

    // ------------------------------------------------------------- tpa

    /** Sends a TPA request from {@code requester} to {@code target}. */
    public void requestTpa(Player requester, Player target) {
        // A player cannot request to teleport to themselves; nothing is stored.
        if (requester.getUniqueId().equals(target.getUniqueId())) {
            requester.sendMessage(plugin.messages().get("teleport.self"));
            return;
        }

        // With the default 60 second timeout, expiresAt is now plus 60000 ms.
        long expiresAt = System.currentTimeMillis() + config.requestTimeoutSeconds() * 1000L;
        // put replaces any earlier request to this target, so a target holds only the most recent
        // requester.
        requestsByTarget.put(target.getUniqueId(), new PendingRequest(requester.getUniqueId(), expiresAt));

        Map<String, String> ph = Map.of("player", requester.getName(), "target", target.getName());
        target.sendMessage(plugin.messages().get("teleport.request-received", ph));
        target.sendMessage(plugin.messages().line("teleport.request-buttons", Map.of("player", requester.getName())));
        requester.sendMessage(plugin.messages().get("teleport.request-sent", ph));

        // The cleanup runs after timeout × 20 ticks, such as 1200 ticks for 60 s. It removes the
        // entry only if it still belongs to this requester and its wall-clock deadline has passed,
        // so a newer request from someone else survives. If the deadline has not quite passed, the
        // entry stays and acceptRequest's own expiry check rejects it later.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            PendingRequest current = requestsByTarget.get(target.getUniqueId());
            if (current != null && current.requester.equals(requester.getUniqueId()) && current.isExpired()) {
                requestsByTarget.remove(target.getUniqueId());
            }
        }, config.requestTimeoutSeconds() * 20L);
    }

    /** {@code target} accepts the pending request; the requester teleports to them. */
    public void acceptRequest(Player target, String requesterName) {
        PendingRequest request = requestsByTarget.get(target.getUniqueId());
        // A missing or expired request is removed (a no-op when missing) and reported the same
        // way.
        if (request == null || request.isExpired()) {
            requestsByTarget.remove(target.getUniqueId());
            target.sendMessage(plugin.messages().get("teleport.no-request"));
            return;
        }

        Player requester = Bukkit.getPlayer(request.requester);
        // requesterName is optional; when given, it must match the stored requester
        // case-insensitively. If the requester is offline or the name differs, the request stays
        // in the inbox.
        if (requester == null || (requesterName != null && !requester.getName().equalsIgnoreCase(requesterName))) {
            target.sendMessage(plugin.messages().get("teleport.requester-offline"));
            return;
        }

        // The request is removed before the warmup starts, so a second accept finds nothing.
        requestsByTarget.remove(target.getUniqueId());
        Map<String, String> ph = Map.of("player", requester.getName(), "target", target.getName());
        requester.sendMessage(plugin.messages().get("teleport.accepted", ph));
        target.sendMessage(plugin.messages().get("teleport.accepted-target", ph));

        // The supplier runs only when the warmup ends, so the requester goes to where the target
        // stands at that moment, not at acceptance.
        beginChannel(requester, () -> CompletableFuture.completedFuture(safeDestination(target)));
    }

    /** {@code target} denies the pending request. */
    public void denyRequest(Player target, String requesterName) {
        PendingRequest request = requestsByTarget.get(target.getUniqueId());
        // Unlike acceptRequest, this does not check expiry, so an expired request that is still
        // stored can be denied.
        if (request == null) {
            target.sendMessage(plugin.messages().get("teleport.no-request"));
            return;
        }
        Player requester = Bukkit.getPlayer(request.requester);
        // As in acceptRequest, a given name must match the requester; on a mismatch the request
        // stays in the inbox.
        if (requesterName != null && (requester == null || !requester.getName().equalsIgnoreCase(requesterName))) {
            target.sendMessage(plugin.messages().get("teleport.requester-offline"));
            return;
        }
        requestsByTarget.remove(target.getUniqueId());
        target.sendMessage(plugin.messages().get("teleport.denied-target"));
        // The requester may be offline; the denial still goes through, and only the target is
        // told.
        if (requester != null) {
            requester.sendMessage(plugin.messages().get("teleport.denied", Map.of("target", target.getName())));
        }
    }

    // ------------------------------------------------------------- rtp

    /** Teleports {@code player} to a random safe location after warmup. */
    public void randomTeleport(Player player) {
        // The world and the random search are chosen when the warmup finishes, not when the
        // command runs.
        beginChannel(player, () -> resolveRandomLocation(player.getWorld(), config.rtpMaxAttempts()));
    }

    // --------------------------------------------------------- channelling

    private void beginChannel(Player mover, Supplier<CompletableFuture<Location>> destinationResolver) {
        // Any earlier warmup is replaced silently (a null reason sends no message), so a mover has
        // at most one channel.
        cancelChannel(mover.getUniqueId(), null);

        int warmup = config.warmupSeconds();
        // A warmup of 0 skips the countdown and the map entirely, so the listener never sees this
        // mover as channelling.
        if (warmup <= 0) {
            performTeleport(mover, destinationResolver);
            return;
        }

        // The start is copied because TeleportListener measures movement from it for the whole
        // warmup.
        Channel channel = new Channel(mover.getLocation().clone(), destinationResolver);
        channel.remaining = warmup;
        mover.sendActionBar(plugin.messages().line("teleport.channel-countdown",
                Map.of("time", String.valueOf(warmup))));

        // The first run and each later run are 20 ticks apart. With warmup 3, the bar shows 3 at
        // once, then 2 and 1, and on the third run remaining hits 0 and the teleport begins.
        // channel.task is already assigned by the first run because that run is 20 ticks away.
        channel.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            channel.remaining -= 1;
            if (channel.remaining <= 0) {
                // The channel is removed before teleporting so that isChanneling turns false and
                // later moves or damage no longer cancel anything.
                channelsByMover.remove(mover.getUniqueId());
                channel.task.cancel();
                // The player is looked up again by UUID so an offline mover is not teleported.
                Player online = Bukkit.getPlayer(mover.getUniqueId());
                if (online != null && online.isOnline()) {
                    performTeleport(online, channel.destinationResolver);
                }
                return;
            }
            mover.sendActionBar(plugin.messages().line("teleport.channel-countdown",
                    Map.of("time", String.valueOf(channel.remaining))));
        }, 20L, 20L);
        channelsByMover.put(mover.getUniqueId(), channel);
    }

    private void performTeleport(Player mover, Supplier<CompletableFuture<Location>> destinationResolver) {
        // The destination future may complete off the server thread (random search loads chunks
        // asynchronously), so the player is only touched inside runTask.
        destinationResolver.get().whenComplete((destination, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (!mover.isOnline()) {
                return;
            }
            // A null destination is how resolveRandomLocation reports that all attempts failed.
            if (error != null || destination == null) {
                mover.sendMessage(plugin.messages().get("teleport.failed"));
                return;
            }
            // The teleport result is also moved back to the server thread; a false result counts
            // as a failure.
            mover.teleportAsync(destination).thenAccept(success -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (!mover.isOnline()) {
                    return;
                }
                if (Boolean.TRUE.equals(success)) {
                    mover.sendMessage(plugin.messages().get("teleport.success"));
                    mover.playSound(mover.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.PLAYERS, 0.8F, 1.0F);
                } else {
                    mover.sendMessage(plugin.messages().get("teleport.failed"));
                }
            }));
        }));
    }

    public boolean isChanneling(UUID moverUuid) {
        return channelsByMover.containsKey(moverUuid);
    }

    /**
     * Returns null when the mover has no active warmup; TeleportListener treats that as nothing to
     * cancel.
     */
    public Location channelStart(UUID moverUuid) {
        Channel channel = channelsByMover.get(moverUuid);
        return channel == null ? null : channel.start;
    }

    /** Cancels a mover's warmup, reporting {@code reasonPath} to the player. */
    public void cancelChannel(UUID moverUuid, String reasonPath) {
        // Removing first means a concurrent countdown run cannot also find and finish this
        // channel. A null reasonPath cancels silently, as beginChannel and a player quitting do.
        Channel channel = channelsByMover.remove(moverUuid);
        if (channel == null) {
            return;
        }
        channel.task.cancel();
        if (reasonPath != null) {
            Player player = Bukkit.getPlayer(moverUuid);
            if (player != null && player.isOnline()) {
                player.sendActionBar(plugin.messages().line(reasonPath));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, SoundCategory.PLAYERS, 0.6F, 0.6F);
            }
        }
    }

    /**
     * Squared so the listener can compare against distanceSquared without a square root; the
     * default 0.5 gives 0.25.
     */
    public double cancelMoveDistanceSquared() {
        double d = config.cancelMoveDistance();
        return d * d;
    }

    // -------------------------------------------------------- destinations

    private Location safeDestination(Player target) {
        // Centre on the target's block, keeping their height and facing.
        Location loc = target.getLocation().clone();
        // The block coordinate is floored, so x=10.7 becomes 10.5 and x=-3.2 becomes -3.5; y, yaw
        // and pitch are unchanged.
        loc.setX(loc.getBlockX() + 0.5);
        loc.setZ(loc.getBlockZ() + 0.5);
        return loc;
    }

    /** Picks candidate coordinates and probes them asynchronously until one is safe or attempts run out. */
    private CompletableFuture<Location> resolveRandomLocation(World world, int attemptsLeft) {
        // Running out of attempts yields a null destination, which performTeleport reports as
        // teleport.failed.
        if (attemptsLeft <= 0) {
            return CompletableFuture.completedFuture(null);
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // With radius 5000 and min 250, range is 4750, so each offset falls in 250 to 4999 and a
        // random sign is applied per axis. If min is at or above radius, range ≤ 0 gives
        // nextInt(1), so the offset is exactly min.
        int range = config.rtpRadius() - config.rtpMinRadius();
        int offsetX = config.rtpMinRadius() + random.nextInt(Math.max(1, range));
        int offsetZ = config.rtpMinRadius() + random.nextInt(Math.max(1, range));
        int x = random.nextBoolean() ? offsetX : -offsetX;
        int z = random.nextBoolean() ? offsetZ : -offsetZ;

        // An arithmetic shift floors, so x=-300 maps to chunk -19. The height lookup runs once
        // that chunk is loaded.
        return world.getChunkAtAsync(x >> 4, z >> 4).thenCompose(chunk -> {
            int y = world.getHighestBlockYAt(x, z);
            // The candidate stands one block above the highest block, centred on it.
            Location candidate = new Location(world, x + 0.5, y + 1.0, z + 0.5);
            if (isSafe(candidate)) {
                return CompletableFuture.completedFuture(candidate);
            }
            // Each unsafe candidate recurses with one fewer attempt; the default 12 allows up to
            // 12 chunk loads.
            return resolveRandomLocation(world, attemptsLeft - 1);
        });
    }

    /** True when the block below is solid ground that is not a hazard. */
    private boolean isSafe(Location loc) {
        // The ground checked is the block just below the candidate, which is the column's highest
        // block.
        Material ground = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ()).getType();
        // Non-solid ground is rejected first; the named materials are then rejected as hazards.
        if (ground.isAir() || !ground.isSolid()) {
            return false;
        }
        return ground != Material.LAVA && ground != Material.WATER && ground != Material.MAGMA_BLOCK
                && ground != Material.CACTUS && ground != Material.FIRE;
    }

    // --------------------------------------------------------------- models

    private record PendingRequest(UUID requester, long expiresAt) {
        /**
         * A strict comparison keeps a request valid at exactly expiresAt.
         */
        private boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * start and the resolver are fixed per warmup; remaining and task are written by beginChannel
     * and its timer.
     */
    private static final class Channel {
        private final Location start;
        private final Supplier<CompletableFuture<Location>> destinationResolver;
        private int remaining;
        private BukkitTask task;

        private Channel(Location start, Supplier<CompletableFuture<Location>> destinationResolver) {
            this.start = start;
            this.destinationResolver = destinationResolver;
        }
    }
}
