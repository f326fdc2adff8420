package com.fensafen.module.voice;

import com.fensafen.FensaFenPlugin;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Lightweight proximity voice relay.
 *
 * <p>One UDP socket multiplexes every in-game player. Each datagram leads with
 * a 1-byte token-length header followed by the raw token bytes; the server
 * records the source address of the first valid datagram of a session against
 * the token's player and ignores that session's datagrams from any other
 * address. The remaining bytes are opaque audio payload. On every datagram the
 * server looks up the sender's cached position, filters recipients to the same
 * world within {@link #PROXIMITY_RADIUS} blocks, and re-emits the same bytes to
 * each recipient's known source address.
 *
 * <p>This server just routes bytes.
 *
 * <p>Position cache is refreshed by {@link com.fensafen.module.voice.VoiceModule}
 * on a repeating scheduler task.
 */
public final class ProximityVoiceServer {

    /** Maximum distance in blocks at which audio is still routed. */
    private static final double PROXIMITY_RADIUS = 30.0d;
    /**
     * Comparing squared distances avoids a square root per listener; a radius of 30 gives 900.
     */
    private static final double PROXIMITY_RADIUS_SQ = PROXIMITY_RADIUS * PROXIMITY_RADIUS;

    /** Max payload size we will accept per datagram (audio + header). */
    private static final int MAX_DATAGRAM = 4096;

    private final FensaFenPlugin plugin;
    private final int port;
    /**
     * registerSession keeps at most one token per player, so a player's older tokens stop working.
     */
    private final Map<String, UUID> tokenToPlayer = new ConcurrentHashMap<>();
    /**
     * Filled by a player's first valid datagram; players without an entry never receive audio.
     */
    private final Map<UUID, SocketAddress> addressByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Position> positions = new ConcurrentHashMap<>();

    private volatile boolean running;
    private DatagramChannel channel;
    private Thread worker;

    public ProximityVoiceServer(FensaFenPlugin plugin, int port) {
        this.plugin = plugin;
        this.port = port;
    }

    /**
     * Starts the UDP listener. The bind happens before returning so the caller
     * can bail out if the configured port is already taken.
     *
     * @throws Exception if the bind failed
     */
    public void start() throws Exception {
        channel = DatagramChannel.open();
        // Blocking mode makes receive wait for a datagram; the null check in the loop is kept as a
        // guard.
        channel.configureBlocking(true);
        // Binding before the worker starts lets a port conflict throw out of start() to the
        // caller.
        channel.bind(new InetSocketAddress(port));
        running = true;
        worker = new Thread(this::receiveLoop, "FensaFen-Voice-UDP");
        // As a daemon thread it does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        plugin.getLogger().info("[Voice] Proximity voice transport listening on UDP " + port);
    }

    /** Stops the listener and clears all routing state. */
    public void shutdown() {
        // Cleared first, so the exception the closed channel raises in the blocked receive is not
        // logged.
        running = false;
        if (worker != null) { worker.interrupt(); worker = null; }
        // Closing the channel also unblocks a receive call that is waiting.
        if (channel != null) { try { channel.close(); } catch (Exception ignored) {} channel = null; }
        tokenToPlayer.clear();
        addressByPlayer.clear();
        positions.clear();
    }

    /**
     * Issues a fresh session token for the given player. The holder prefixes
     * each UDP datagram with this token; once validated the client can be
     * addressed at its source IP/port.
     */
    public String registerSession(Player player) {
        UUID uuid = player.getUniqueId();
        // This gives 32 hex characters, well within the 255-byte limit of the one-byte length
        // header.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenToPlayer.values().removeIf(uuid::equals);
        // Dropping the bound address lets the new session bind a new source address with its first
        // datagram.
        addressByPlayer.remove(uuid);
        tokenToPlayer.put(token, uuid);
        return token;
    }

    /** Drops all routing state for a player (used on quit). */
    public void removePlayer(UUID uuid) {
        addressByPlayer.remove(uuid);
        positions.remove(uuid);
        tokenToPlayer.values().removeIf(uuid::equals);
    }

    /** Updates the cached position used for proximity filtering. */
    public void updatePosition(Player player) {
        Location loc = player.getLocation();
        positions.put(player.getUniqueId(), new Position(
                player.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ()));
    }

    /** Currently a no-op. */
    public void syncTeamCall(UUID player, byte[] audioData) {
    }

    private void receiveLoop() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_DATAGRAM);
        while (running) {
            try {
                buffer.clear();
                SocketAddress from = channel.receive(buffer);
                if (from == null) continue;
                buffer.flip();
                handleDatagram(buffer, from);
            } catch (Exception ex) {
                if (running) {
                    plugin.getLogger().fine("[Voice] datagram error: " + ex.getMessage());
                }
            }
        }
    }

    private void handleDatagram(ByteBuffer buffer, SocketAddress from) {
        if (buffer.remaining() < 1) return;
        // The mask reads the length as unsigned (0 to 255); a length of zero is rejected below.
        int tokenLen = buffer.get() & 0xFF;
        if (tokenLen <= 0 || buffer.remaining() < tokenLen) return;
        byte[] tokenBytes = new byte[tokenLen];
        buffer.get(tokenBytes);
        // Issued tokens are ASCII hex, so they decode unchanged; any other bytes just fail the
        // lookup.
        String token = new String(tokenBytes, StandardCharsets.UTF_8);
        UUID sender = tokenToPlayer.get(token);
        if (sender == null) return;

        // Bind the first source address of this session to the player so we
        // can route future packets back to them; other addresses are ignored.
        SocketAddress bound = addressByPlayer.putIfAbsent(sender, from);
        // putIfAbsent is atomic, so if two datagrams race only the first address is kept.
        if (bound != null && !bound.equals(from)) return;

        // Everything after the token is forwarded unchanged, including an empty payload.
        byte[] audio = new byte[buffer.remaining()];
        buffer.get(audio);
        route(sender, audio);
    }

    private void route(UUID sender, byte[] audio) {
        Position origin = positions.get(sender);
        // A sender with no cached position yet, before the first scheduler refresh, is not routed.
        if (origin == null) return;
        for (Map.Entry<UUID, Position> entry : positions.entrySet()) {
            UUID listener = entry.getKey();
            if (listener.equals(sender)) continue;
            Position pos = entry.getValue();
            if (!pos.world.equals(origin.world)) continue;
            // The bound is inclusive: a listener exactly 30 blocks away still receives audio.
            if (origin.distanceSq(pos) > PROXIMITY_RADIUS_SQ) continue;
            SocketAddress dest = addressByPlayer.get(listener);
            // A listener who has never sent a valid datagram has no address and is skipped.
            if (dest == null) continue;
            forward(audio, dest);
        }
    }

    private void forward(byte[] audio, SocketAddress dest) {
        try {
            // Replies go out from the same socket, so they arrive from the port the client sends
            // to.
            channel.send(ByteBuffer.wrap(audio), dest);
        } catch (Exception ex) {
            plugin.getLogger().fine("[Voice] forward failed: " + ex.getMessage());
        }
    }

    private record Position(String world, double x, double y, double z) {
        private double distanceSq(Position other) {
            double dx = x - other.x;
            double dy = y - other.y;
            double dz = z - other.z;
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
