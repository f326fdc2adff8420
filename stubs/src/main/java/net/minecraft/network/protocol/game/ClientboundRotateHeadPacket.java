// Stand-in for the Paper server API (not the real server): where an entity's head points,
// in 1/256 of a turn.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundRotateHeadPacket(int entityId, byte yHeadRot) implements Packet<ClientGamePacketListener> {
    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId).writeByte(yHeadRot);
    }
}
