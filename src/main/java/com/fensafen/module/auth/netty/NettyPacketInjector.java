package com.fensafen.module.auth.netty;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.fensafen.FensaFenPlugin;
import com.fensafen.module.auth.service.AuthService;
import com.fensafen.module.discord.DiscordRelayService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.List;

import javax.crypto.SecretKey;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.login.ClientboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundKeyPacket;
import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Hooks the login of every connection accepted on the server's listening channels.
 */
public final class NettyPacketInjector {

    private final FensaFenPlugin plugin;
    private final AuthService authService;
    private final PacketAntiCheatService antiCheatService;
    private final DiscordRelayService relayService;
    private final MojangAuthAPI mojang;

    private List<ChannelFuture> serverChannels;

    private static final String INIT_HANDLER = "fensafen_login_init";
    private static final String ACCEPTOR_HANDLER = "fensafen_login_acceptor";
    private static final String GAME_HANDLER = "fensafen_anticheat";

    public NettyPacketInjector(
            FensaFenPlugin plugin,
            AuthService authService,
            PacketAntiCheatService antiCheatService,
            DiscordRelayService relayService
    ) {
        this.plugin = plugin;
        this.authService = authService;
        this.antiCheatService = antiCheatService;
        this.relayService = relayService;
        // Mojang lookups run on the auth service's async executor, off the Netty event loops.
        this.mojang = new MojangAuthAPI(authService.asyncExecutor());
    }

    /**
     * Installs the login interceptor on the server channels.
     * Returns a no-op repeating task.
     */
    public BukkitTask start() {
        try {
            injectServerChannels();
            plugin.getLogger().info("[HybridAuth] Native premium handshake injector active.");
        } catch (Throwable t) {
            plugin.getLogger().severe("[HybridAuth] Netty injection FAILED — premium auto-login disabled. " + t);
        }
        // Injection failure is logged rather than thrown, and this task is returned either way; it
        // does nothing every 20 ticks.
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> { }, 20L, 20L);
    }

    /** Removes the acceptor handler from every server channel. */
    public void shutdown() {
        // A second call, or a call after failed injection, returns here. Connections that already
        // have an interceptor keep it.
        if (serverChannels == null) return;
        for (ChannelFuture future : serverChannels) {
            final Channel channel = future.channel();
            // Pipeline changes are queued on the channel's own event loop.
            channel.eventLoop().execute(() -> {
                if (channel.pipeline().get(ACCEPTOR_HANDLER) != null) {
                    channel.pipeline().remove(ACCEPTOR_HANDLER);
                }
            });
        }
        serverChannels = null;
    }

    @SuppressWarnings("unchecked")
    private void injectServerChannels() throws Exception {
        MinecraftServer server = MinecraftServer.getServer();
        // The first List-typed field found on the connection object is taken as the list of
        // listening channels.
        Object connection = MinecraftServer.class.getMethod("getConnection").invoke(server);
        Field channelsField = findFieldByType(connection.getClass(), List.class);
        channelsField.setAccessible(true);
        serverChannels = (List<ChannelFuture>) channelsField.get(connection);

        for (ChannelFuture future : serverChannels) {
            Channel serverChannel = future.channel();
            // Our initializer is added before the bootstrap adds the server's own child handler,
            // so it runs first. Deferring to the event loop lets packet_handler exist before we
            // insert in front of it. Without packet_handler the connection is left alone.
            ChannelInitializer<Channel> wrapper = new ChannelInitializer<>() {
                @Override
                protected void initChannel(Channel ch) {
                    ch.eventLoop().execute(() -> {
                        if (ch.pipeline().get("packet_handler") != null
                                && ch.pipeline().get(INIT_HANDLER) == null) {
                            // The name check stops a second interceptor on the same pipeline.
                            ch.pipeline().addBefore("packet_handler", INIT_HANDLER, new LoginInterceptor(ch));
                        }
                    });
                }
            };
            injectChildHandler(serverChannel, wrapper);
        }
    }

    private void injectChildHandler(Channel serverChannel, ChannelInitializer<Channel> ours) {
        // Repeated injection on the same listening channel is a no-op.
        if (serverChannel.pipeline().get(ACCEPTOR_HANDLER) != null) return;
        // Added first so it sees each accepted child Channel before the bootstrap acceptor
        // registers it.
        serverChannel.pipeline().addFirst(ACCEPTOR_HANDLER, new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                // One initializer instance is shared by every child; Netty's ChannelInitializer is
                // sharable, and it removes itself after running.
                if (msg instanceof Channel child) child.pipeline().addLast(ours);
                super.channelRead(ctx, msg);
            }
        });
    }

    /**
     * Per-connection login state machine placed before {@code packet_handler}.
     * For names that own a premium account it sends its own encryption request,
     * verifies the session with Mojang and injects the premium identity into the
     * connection. Afterwards the original hello is passed on to vanilla.
     */
    private final class LoginInterceptor extends ChannelDuplexHandler {
        private final Channel channel;
        private String username;
        private ServerboundHelloPacket originalHello;
        private KeyPair keyPair;
        private byte[] verifyToken;
        private boolean awaitingKey;
        private boolean completed;

        private LoginInterceptor(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Once completed, every message passes straight through.
            if (completed) { super.channelRead(ctx, msg); return; }
            // The hello is held back, not forwarded, until resumeOffline re-fires it.
            if (msg instanceof ServerboundHelloPacket hello && !awaitingKey) {
                handleHello(ctx, hello);
                return;
            }
            if (msg instanceof ServerboundKeyPacket key && awaitingKey) {
                handleKey(ctx, key);
                return;
            }
            super.channelRead(ctx, msg);
        }

        private void handleHello(ChannelHandlerContext ctx, ServerboundHelloPacket hello) {
            this.username = hello.name();
            this.originalHello = hello;

            // This callback runs off the event loop, so writes and resumes are posted back to it.
            // A lookup error or an empty result means offline login.
            mojang.premiumUuid(username).whenComplete((premium, err) -> {
                if (err != null || premium.isEmpty()) {
                    channel.eventLoop().execute(() -> resumeOffline(ctx));
                    return;
                }
                this.keyPair = CryptoUtils.generateKeyPair();
                this.verifyToken = CryptoUtils.generateVerifyToken();
                this.awaitingKey = true;
                ClientboundHelloPacket request = new ClientboundHelloPacket(
                        "", keyPair.getPublic().getEncoded(), verifyToken, true);
                channel.eventLoop().execute(() -> ctx.writeAndFlush(request));
            });
        }

        private void handleKey(ChannelHandlerContext ctx, ServerboundKeyPacket key) {
            final String hash;
            final Connection connection;
            try {
                PrivateKey priv = keyPair.getPrivate();
                // On a token mismatch the hello is never re-fired, so vanilla never handles this
                // login; completed lets any later packets pass through.
                if (!key.isChallengeValid(verifyToken, priv)) {
                    plugin.getLogger().warning("[HybridAuth] Verify-token mismatch for " + username + " — dropping.");
                    if (relayService != null) {
                        relayService.relayAuthAlert("Premium handshake tampering", "`" + username + "` failed the RSA verify-token check during the encryption handshake.");
                    }
                    completed = true;
                    channel.eventLoop().execute(ctx::close);
                    return;
                }
                SecretKey sharedSecret = key.getSecretKey(priv);
                // Hash over the empty server id, shared secret and our public key, as sent to
                // hasJoined.
                hash = CryptoUtils.serverHash("", sharedSecret.getEncoded(), keyPair.getPublic().getEncoded());

                connection = (Connection) ctx.pipeline().get("packet_handler");
                // The client encrypts everything after the key packet, so the cipher is installed
                // now, before Mojang answers.
                connection.setEncryptionKey(sharedSecret);
            } catch (Throwable t) {
                plugin.getLogger().severe("[HybridAuth] Key handling failed for " + username + ": " + t);
                completed = true;
                channel.eventLoop().execute(ctx::close);
                return;
            }

            // Mojang errors and unverified sessions both fall back to offline/password auth.
            mojang.hasJoined(username, hash).whenComplete((profileOpt, err) -> channel.eventLoop().execute(() -> {
                if (err != null) {
                    plugin.getLogger().severe("[HybridAuth] Mojang API error verifying '" + username
                            + "': " + err.getMessage());
                    err.printStackTrace();
                    resumeOffline(ctx);
                    return;
                }
                if (profileOpt.isEmpty()) {
                    plugin.getLogger().info("[HybridAuth] '" + username + "' could not be premium-verified — "
                            + "routing to offline/password auth.");
                    resumeOffline(ctx);
                    return;
                }
                completePremiumLogin(ctx, connection, profileOpt.get());
            }));
        }

        /**
         * Identity injection failure is logged, and the login still continues through
         * resumeOffline.
         */
        private void completePremiumLogin(ChannelHandlerContext ctx, Connection connection, GameProfile profile) {
            try {
                // Hand the verified Mojang identity to the connection.
                connection.spoofedUUID = profile.id();
                connection.spoofedProfile = profile.properties().values().toArray(new Property[0]);

                authService.markVerifiedPremium(profile.name(), profile.id());
                plugin.getLogger().info("[HybridAuth] Premium handshake verified: "
                        + profile.name() + " (" + profile.id() + ")");
            } catch (Throwable t) {
                plugin.getLogger().warning("[HybridAuth] Could not inject premium identity for " + username + " (" + t + ") — falling back to offline.");
            }

            resumeOffline(ctx);
        }

        /** Re-fires the original ServerboundHelloPacket so vanilla's normal handling continues,
         *  and puts the game-packet check in our interceptor's place for the packets that follow. */
        private void resumeOffline(ChannelHandlerContext ctx) {
            // Runs at most once, whichever path reaches it first.
            if (completed) return;
            completed = true;
            ctx.fireChannelRead(originalHello);
            // The handler may already be gone from the pipeline, so replacement is checked first.
            if (ctx.pipeline().context(this) != null) {
                ctx.pipeline().replace(this, GAME_HANDLER, new GamePacketHandler(channel, username));
            }
        }
    }

    /**
     * Hands the player's packets to the anti-cheat, bound to this channel under his name: a
     * flagged packet is dropped, the rest pass on to packet_handler.
     */
    private final class GamePacketHandler extends ChannelInboundHandlerAdapter {
        private final String channelId;

        private GamePacketHandler(Channel channel, String username) {
            this.channelId = channel.id().asLongText();
            antiCheatService.bind(channelId, username);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (antiCheatService.handlePacket(channelId, msg)) {
                ReferenceCountUtil.release(msg);
                return;
            }
            super.channelRead(ctx, msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            antiCheatService.unbind(channelId);
            super.channelInactive(ctx);
        }
    }

    /**
     * Walks up the superclasses and returns the first declared field assignable to type; throws if
     * none matches.
     */
    private static Field findFieldByType(Class<?> start, Class<?> type) throws NoSuchFieldException {
        for (Class<?> c = start; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) return f;
            }
        }
        throw new NoSuchFieldException("No field of type " + type.getName() + " on " + start.getName());
    }
}
