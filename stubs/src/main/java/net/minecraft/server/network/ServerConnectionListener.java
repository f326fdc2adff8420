// Stand-in for the Paper server API (not the real server): the listening channel that accepts
// players, on Netty's in-VM transport. Each accepted channel gets a Connection named
// "packet_handler".
package net.minecraft.server.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;

import org.bukkit.Server;

public class ServerConnectionListener {
    /** The listening channels: the first List field, as the plug-in finds it by reflection. */
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    /**
     * One event loop for the listener, the players' channels and the stand-in clients, so a
     * client's first packet is read only after the tasks queued while its channel registered.
     */
    private final EventLoopGroup group = new DefaultEventLoopGroup(1);
    private final Map<UUID, Channel> playerChannels = new ConcurrentHashMap<>();

    public ServerConnectionListener(Server server) {
        channels.add(new ServerBootstrap().group(group).channel(LocalServerChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast("packet_handler", new Connection(server, ServerConnectionListener.this));
                    }
                })
                .bind(LocalAddress.ANY).syncUninterruptibly());
    }

    /** A client's connection to the listening channel, bound to a local address named "IP:n". */
    public ChannelFuture connect(String ip, ChannelHandler client) {
        return new Bootstrap().group(group).channel(LocalChannel.class).handler(client)
                .connect(channels.get(0).channel().localAddress(), new LocalAddress(ip + ":" + UUID.randomUUID()));
    }

    public void playerJoined(UUID uuid, Channel channel) {
        playerChannels.put(uuid, channel);
    }

    /** The channel the player logged in on; null for one who joined without it. */
    public Channel playerChannel(UUID uuid) {
        return playerChannels.get(uuid);
    }

    /** Closes the player's connection, when he has one. */
    public void disconnect(UUID uuid) {
        Channel channel = playerChannels.remove(uuid);
        if (channel != null) {
            channel.close();
        }
    }

    public void stop() {
        for (ChannelFuture future : channels) {
            future.channel().close();
        }
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }
}
