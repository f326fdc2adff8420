// Stand-in for the Paper server API (not the real server): an entity's animation, e.g. the
// swing of its main hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundAnimatePacket(int id, int action) implements Packet<ClientGamePacketListener> {
    public static final int SWING_MAIN_HAND = 0;

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(id).writeByte(action);
    }
}
