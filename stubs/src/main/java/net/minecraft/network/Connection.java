// Stand-in for the Paper server API (not the real server): a player's connection. On the login hello
// it fires the pre-login event off the main thread and, if allowed, the join; afterwards it hands
// the player's move packets to the main thread and keeps his attack packets for the host. Packets
// travel as objects.
package net.minecraft.network;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.local.LocalAddress;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.SecretKey;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.network.ServerConnectionListener;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class Connection extends ChannelInboundHandlerAdapter {
    /** Set by a plug-in that verified the player itself: the UUID and profile he logs in with. */
    public UUID spoofedUUID;
    public Property[] spoofedProfile;
    private final Server server;
    private final ServerConnectionListener listener;
    private volatile SecretKey encryptionKey;
    private volatile Player player;
    /** The player's channel, from the time it is active. */
    public volatile Channel channel;
    /** The player's attack packets that reached the server, for the host to carry out. */
    public final Queue<ServerboundInteractPacket> attacks = new ConcurrentLinkedQueue<>();

    public Connection(Server server, ServerConnectionListener listener) {
        this.server = server;
        this.listener = listener;
    }

    /** Packets travel as objects here, so the key is only recorded. */
    public void setEncryptionKey(SecretKey key) {
        this.encryptionKey = key;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel = ctx.channel();
        super.channelActive(ctx);
    }

    /** Writes the packet to the player's client, as an object. */
    public void send(Packet<?> packet) {
        channel.writeAndFlush(packet);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof ServerboundHelloPacket hello && player == null) {
            new Thread(() -> login(ctx.channel(), hello.name()), "User Authenticator").start();
        } else if (msg instanceof ServerboundMovePlayerPacket move && player != null) {
            Player mover = player;
            server.getScheduler().runTask(null, () -> {
                Location from = mover.getLocation();
                mover.move(new Location(from.getWorld(), move.getX(), move.getY(), move.getZ(), from.getYaw(), from.getPitch()));
            });
        } else if (msg instanceof ServerboundInteractPacket attack && player != null) {
            attacks.add(attack);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        Player left = player;
        if (left != null) {
            server.getScheduler().runTask(null, () -> server.disconnect(left, Component.text("Disconnected")));
        }
    }

    private void login(Channel channel, String name) {
        try {
            String ip = ((LocalAddress) channel.remoteAddress()).id().split(":")[0];
            UUID uuid = spoofedUUID != null ? spoofedUUID : Server.offlineUuid(name);
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip), uuid);
            server.getPluginManager().callEvent(event);
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                server.print("[" + name + "] kicked: " + Server.plain(event.kickMessage()));
                channel.close();
                return;
            }
            listener.playerJoined(uuid, channel);
            player = server.callSync(() -> server.join(name, uuid, ip));
            Map<String, Property> properties = new LinkedHashMap<>();
            if (spoofedProfile != null) {
                for (Property property : spoofedProfile) {
                    properties.put(property.name(), property);
                }
            }
            channel.writeAndFlush(new ClientboundLoginFinishedPacket(new GameProfile(uuid, name, properties)));
        } catch (Exception ex) {
            server.getLogger().warning("Login of " + name + " failed: " + ex);
            channel.close();
        }
    }
}
