// Stand-in for the Paper server API (not the real server): packets the client handles
// together, in one tick.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundBundlePacket(List<Packet<? super ClientGamePacketListener>> subPackets)
        implements Packet<ClientGamePacketListener> {
    /** A bundle is sent as its packets between two delimiters, never written itself. */
    @Override
    public void write(FriendlyByteBuf buffer) {
        throw new UnsupportedOperationException("A bundle is written as its packets");
    }
}
