// Stand-in for the Paper server API (not the real server): the server's player, with the handle
// that holds his connection; his moves are sent to the players who see him.
package org.bukkit.craftbukkit.entity;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class CraftPlayer extends Player {
    private final ServerPlayer handle;

    /** Made when he joins: a player who logged in over the network has his channel by then. */
    public CraftPlayer(String name, UUID uniqueId, InetSocketAddress address, Location location) {
        super(name, uniqueId, address, location);
        Channel channel = MinecraftServer.getServer().getConnection().playerChannel(uniqueId);
        handle = new ServerPlayer(channel == null ? null : new ServerGamePacketListenerImpl(channel.pipeline().get(Connection.class)));
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    /** Unless the move is cancelled, the players who see him get it, with his head's turn, in one bundle. */
    @Override
    public boolean move(Location to) {
        Location from = getLocation();
        if (!super.move(to)) {
            return false;
        }
        Location at = getLocation();
        sendToViewers(new ClientboundBundlePacket(List.of(
                new ClientboundMoveEntityPacket(getEntityId(), delta(from.getX(), at.getX()), delta(from.getY(), at.getY()),
                        delta(from.getZ(), at.getZ()), angle(at.getYaw()), angle(at.getPitch()), true),
                new ClientboundRotateHeadPacket(getEntityId(), angle(at.getYaw())))));
        return true;
    }

    /** Sends the packet to the other players in his world who are connected, as the entity tracker does. */
    public void sendToViewers(Packet<?> packet) {
        for (Player viewer : getWorld().getPlayers()) {
            if (viewer != this && viewer instanceof CraftPlayer craft && craft.handle.connection != null) {
                craft.handle.connection.send(packet);
            }
        }
    }

    /** A move along one axis in 1/4096 of a block, held within a short as the game does. */
    private static short delta(double from, double to) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round((to - from) * 4096)));
    }

    private static byte angle(float degrees) {
        return (byte) Math.floor(degrees * 256.0F / 360.0F);
    }
}
