// Stand-in for the Paper server API (not the real server): an entity's move, as deltas in
// 1/4096 of a block, and its rotation in 1/256 of a turn.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundMoveEntityPacket(int entityId, short xa, short ya, short za, byte yRot, byte xRot,
                                          boolean onGround) implements Packet<ClientGamePacketListener> {
    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId).writeShort(xa).writeShort(ya).writeShort(za).writeByte(yRot).writeByte(xRot)
                .writeBoolean(onGround);
    }
}
