package com.fensafen.module.replay;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.discord.DiscordRelayService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.SharedConstants;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Owns the mid-fight packet captures and turns each finished fight into an {@code .mcpr} which it hands to the relay
 * service for upload.
 *
 * <h2>How</h2>
 * When a PvP hit lands with no recording running yet for either player, a {@link Recording} starts anchored on the
 * attacker. A capture handler is spliced into the anchor's Netty channel pipeline just before the
 * {@code packet_handler}; it encodes the outgoing entity movement, head rotation, block update and animation packets,
 * timestamps them and appends them to the recording's bounded buffer.<br>
 * The recording ends after {@code end-grace-seconds} without further PvP hits, or when the anchor quits. Fights
 * shorter than {@code min-fight-seconds} or without captured packets are discarded. A passing fight is packaged into
 * {@code .mcpr} and handed to the relay service for upload.<br>
 * If no relay service is wired in, the replay is still built, just not uploaded.
 */
public final class CombatReplayManager {

    /**
     * The same name is used to add the handler, check for an existing one and remove it.
     */
    private static final String CAPTURE_HANDLER = "fensafen_replay_capture";

    private final FensaFenPlugin plugin;
    private final DiscordRelayService relayService;
    private final long minFightMillis;
    private final long endGraceMillis;
    private final long maxBufferBytes;

    /** Built at {@link #start()}; null when the codec could not be built, which disables recording. */
    private StreamCodec clientboundCodec;

    /** Anchor player UUID -> the replay currently recording that player's fight. */
    private final Map<UUID, Recording> recordings = new ConcurrentHashMap<>();

    public CombatReplayManager(FensaFenPlugin plugin, DiscordRelayService relayService) {
        this.plugin = plugin;
        this.relayService = relayService;
        // Config seconds are clamped to at least 1 and turned into millis, e.g. the default 120
        // becomes 120000 ms.
        this.minFightMillis = Math.max(1, plugin.getConfig().getInt("replay.min-fight-seconds", 120)) * 1000L;
        this.endGraceMillis = Math.max(1, plugin.getConfig().getInt("replay.end-grace-seconds", 15)) * 1000L;
        // The buffer floor is 4 MB. The default 64 becomes 64 * 1024 * 1024 = 67108864 bytes.
        this.maxBufferBytes = Math.max(4L, plugin.getConfig().getLong("replay.max-buffer-mb", 64L)) * 1024L * 1024L;
    }

    /** Builds the packet codec. Called on the main thread in onEnable. */
    public void start() {
        try {
            RegistryAccess.Frozen registry = MinecraftServer.getServer().registryAccess();
            // The codec is bound to the server's frozen registries. Any failure leaves it null,
            // and onPvpHit then returns early.
            clientboundCodec = GameProtocols.CLIENTBOUND_TEMPLATE.bind(RegistryFriendlyByteBuf.decorator(registry)).codec();
        } catch (Throwable t) {
            plugin.getLogger().severe("[Replay] Could not build clientbound packet codec — replay disabled. " + t);
            clientboundCodec = null;
        }
    }

    /** Removes all capture handlers and drops any in-flight recordings. */
    public void shutdown() {
        // It loops over a copy because entries are removed during the loop.
        for (UUID uuid : Map.copyOf(recordings).keySet()) {
            Recording recording = recordings.remove(uuid);
            if (recording != null) detachCapture(recording);
        }
        recordings.clear();
    }

    /** A qualifying PvP hit was dealt — start recording if one isn't already running, and refresh the fight clock. */
    public void onPvpHit(Player attacker, Player victim) {
        if (clientboundCodec == null) return;
        long now = System.currentTimeMillis();
        // The attacker is looked up first, then the victim. A hit in a fight already anchored on
        // either player extends that recording instead of starting a second one.
        Recording existing = recordings.get(attacker.getUniqueId());
        if (existing == null) existing = recordings.get(victim.getUniqueId());
        if (existing != null) {
            existing.lastHitMillis = now;
            return;
        }
        startRecording(attacker, now);
    }

    private void startRecording(Player anchor, long now) {
        Channel channel = resolveChannel(anchor);
        if (channel == null) return;
        Recording recording = new Recording(anchor.getUniqueId(), anchor.getName(), now, channel);
        // The entry is stored before the handler exists. If the splice below is skipped, the
        // recording gets no frames and is discarded as empty when it ends.
        recordings.put(anchor.getUniqueId(), recording);
        // Splice the capture handler in on the channel event loop, just before the packet handler.
        channel.eventLoop().execute(() -> {
            // Pipeline changes run on the channel's event loop. Nothing is added if packet_handler
            // is absent or a capture handler is already present.
            if (channel.pipeline().get("packet_handler") != null && channel.pipeline().get(CAPTURE_HANDLER) == null) {
                channel.pipeline().addBefore("packet_handler", CAPTURE_HANDLER, new CaptureHandler(recording));
            }
        });
        plugin.getLogger().info("[Replay] Started recording fight anchored on " + anchor.getName());
    }

    // ===== End-of-fight detection =====

    /** Periodic tick: end any recording whose last PvP hit is older than the end-grace period. */
    public void tick() {
        if (recordings.isEmpty()) return;
        long now = System.currentTimeMillis();
        // It loops over a copy because endRecording removes entries.
        for (UUID uuid : Map.copyOf(recordings).keySet()) {
            Recording recording = recordings.get(uuid);
            if (recording == null) continue;
            // With a 15 s grace, a fight whose last hit came at T ends on the first tick after T +
            // 15000 ms.
            if (now - recording.lastHitMillis > endGraceMillis) endRecording(recording);
        }
    }

    /** The anchor of a live recording quit — end that recording immediately. */
    public void handleQuit(Player player) {
        // Only anchors are keys, so a quitting opponent who is not an anchor does not end the
        // recording.
        Recording recording = recordings.get(player.getUniqueId());
        if (recording != null) endRecording(recording);
    }

    private void endRecording(Recording recording) {
        // The conditional remove lets only the first of tick and handleQuit go on. It also leaves
        // a different recording stored under the same UUID untouched.
        if (!recordings.remove(recording.anchorUuid, recording)) return;
        // This is set before detaching, so packets still passing through the handler on the event
        // loop are ignored.
        recording.closed = true;
        detachCapture(recording);
        // Duration runs to the last hit, not to now, so the trailing grace period is not counted.
        // Start 0 and last hit 130000 give 130 s, which passes a 120 s minimum.
        long duration = recording.lastHitMillis - recording.startMillis;
        if (duration < minFightMillis || recording.isEmpty()) {
            plugin.getLogger().info("[Replay] Discarded short/empty fight for " + recording.anchorName
                    + " (" + (duration / 1000) + "s)");
            return;
        }
        // Archive off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> archive(recording, duration));
    }

    private void detachCapture(Recording recording) {
        Channel channel = recording.channel;
        if (channel == null) return;
        channel.eventLoop().execute(() -> {
            if (channel.pipeline().get(CAPTURE_HANDLER) != null) {
                channel.pipeline().remove(CAPTURE_HANDLER);
            }
        });
    }

    // ===== Archiving =====

    private void archive(Recording recording, long durationMillis) {
        try {
            // This is counted before buildMcpr, because drain empties the frames.
            int packetCount = recording.frameCount();
            byte[] mcpr = buildMcpr(recording, durationMillis);
            String fileName = "combat_" + recording.anchorName + "_" + (recording.startMillis / 1000) + ".mcpr";
            if (relayService != null) {
                relayService.uploadCombatReplay(fileName, mcpr,
                        "Combat Replay — " + recording.anchorName,
                        "Fight lasted " + (durationMillis / 1000) + "s · " + packetCount + " packets · "
                                + (mcpr.length / 1024) + " KB");
            }
            plugin.getLogger().info("[Replay] Archived " + fileName + " (" + (mcpr.length / 1024) + " KB)");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Replay] Failed to archive fight for " + recording.anchorName + ": " + t);
        }
    }

    /**
     * Builds an {@code .mcpr} byte blob in memory from a recording's frames.
     *
     * <p>The container is a zip with a {@code metaData.json} (duration, version, etc.) and a {@code recording.tmcpr}
     * made of frames, each written as a big-endian int of the millis-since-start timestamp, a big-endian int length and
     * the packet bytes.</p>
     */
    private byte[] buildMcpr(Recording recording, long durationMillis) throws Exception {
        ByteArrayOutputStream tmcprRaw = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(tmcprRaw)) {
            for (Frame frame : recording.drain()) {
                // The offset is clamped at 0 and cast to int, as each frame header holds a 4-byte
                // timestamp.
                int rel = (int) Math.max(0L, frame.timestampMillis - recording.startMillis);
                data.writeInt(rel);
                data.writeInt(frame.data.length);
                data.write(frame.data);
            }
        }

        String mcVersion = serverVersion();
        // Duration and date are written as epoch millis. The players list is empty and selfId is
        // -1.
        String meta = "{\"singleplayer\":false,\"serverName\":\"FensaFen Combat Replay\",\"duration\":"
                + durationMillis + ",\"date\":" + recording.startMillis
                + ",\"mcversion\":\"" + mcVersion + "\",\"fileFormat\":\"MCPR\","
                + "\"fileFormatVersion\":14,\"protocol\":" + protocolVersion()
                + ",\"generator\":\"TickGrid\",\"selfId\":-1,\"players\":[]}";

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            // metaData.json is written before recording.tmcpr.
            zip.putNextEntry(new ZipEntry("metaData.json"));
            zip.write(meta.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("recording.tmcpr"));
            zip.write(tmcprRaw.toByteArray());
            zip.closeEntry();
        }
        return zipped.toByteArray();
    }

    private String serverVersion() {
        try {
            return Bukkit.getServer().getMinecraftVersion();
        } catch (Throwable t) {
            // This is the fallback when the Minecraft version call is unavailable.
            return Bukkit.getBukkitVersion();
        }
    }

    private int protocolVersion() {
        try {
            return SharedConstants.getProtocolVersion();
        } catch (Throwable t) {
            // -1 marks an unknown protocol version in the metadata.
            return -1;
        }
    }

    private Channel resolveChannel(Player player) {
        try {
            // Any failure, such as a non-CraftPlayer, returns null and no recording starts.
            ServerPlayer sp = ((CraftPlayer) player).getHandle();
            return sp.connection.connection.channel;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Encodes a packet to bytes iff it's one we care about for the replay, else returns null (cheap pre-filter). */
    private byte[] encodeIfRelevant(Object packet) {
        // A cheap type check runs first, so only the four relevant packet kinds pay for encoding.
        if (!(packet instanceof ClientboundMoveEntityPacket) && !(packet instanceof ClientboundRotateHeadPacket)
                && !(packet instanceof ClientboundBlockUpdatePacket) && !(packet instanceof ClientboundAnimatePacket)) {
            return null;
        }
        // The buffer is released in finally on every path. A packet that fails to encode is simply
        // dropped.
        ByteBuf buf = Unpooled.buffer();
        try {
            clientboundCodec.encode(buf, packet);
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } catch (Throwable t) {
            return null;
        } finally {
            buf.release();
        }
    }

    // ===== Netty capture handler =====

    private final class CaptureHandler extends ChannelDuplexHandler {

        private final Recording recording;

        private CaptureHandler(Recording recording) {
            this.recording = recording;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            try {
                // Capture errors are swallowed so the packet is always passed on below.
                capture(msg);
            } catch (Throwable ignored) {
                // Capture must never disturb the real send path.
            }
            super.write(ctx, msg, promise);
        }

        private void capture(Object msg) {
            if (recording.closed) return;
            // Bundles are unpacked so each sub-packet is filtered on its own. The bundle wrapper
            // itself is never recorded.
            if (msg instanceof ClientboundBundlePacket bundle) {
                for (Packet<? super ClientGamePacketListener> sub : bundle.subPackets()) {
                    captureOne(sub);
                }
            } else {
                captureOne(msg);
            }
        }

        private void captureOne(Object packet) {
            byte[] bytes = encodeIfRelevant(packet);
            // Frames are stamped with wall-clock time at the moment they are written.
            if (bytes != null) recording.add(new Frame(System.currentTimeMillis(), bytes), maxBufferBytes);
        }
    }

    private record Frame(long timestampMillis, byte[] data) {}

    /** A single player's in-progress fight capture. */
    private static final class Recording {
        private final UUID anchorUuid;
        private final String anchorName;
        private final long startMillis;
        private final Channel channel;
        private final Deque<Frame> frames = new ArrayDeque<>();
        private long bufferedBytes;
        /**
         * These are volatile because hits and closing happen off the Netty thread that reads them.
         */
        private volatile long lastHitMillis;
        private volatile boolean closed;

        private Recording(UUID anchorUuid, String anchorName, long startMillis, Channel channel) {
            this.anchorUuid = anchorUuid;
            this.anchorName = anchorName;
            this.startMillis = startMillis;
            this.channel = channel;
            this.lastHitMillis = startMillis;
        }

        /**
         * Synchronized because the event loop adds frames while the async archive drains them. The
         * oldest frames are evicted first, so the buffer keeps the most recent bytes. A single
         * frame over the limit evicts itself.
         */
        private synchronized void add(Frame frame, long maxBytes) {
            frames.addLast(frame);
            bufferedBytes += frame.data.length;
            while (bufferedBytes > maxBytes && !frames.isEmpty()) {
                Frame removed = frames.pollFirst();
                bufferedBytes -= removed.data.length;
            }
        }

        /**
         * This copies, then clears, so a second drain returns an empty list.
         */
        private synchronized List<Frame> drain() {
            List<Frame> copy = new ArrayList<>(frames);
            frames.clear();
            bufferedBytes = 0;
            return copy;
        }

        private synchronized boolean isEmpty() {
            return frames.isEmpty();
        }

        private synchronized int frameCount() {
            return frames.size();
        }
    }
}
