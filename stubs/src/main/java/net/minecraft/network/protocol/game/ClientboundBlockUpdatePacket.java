// Stand-in for the Paper server API (not the real server): a block that changed, with the
// id of its new state.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockUpdatePacket(int x, int y, int z, int blockStateId) implements Packet<ClientGamePacketListener> {
    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(x, y, z).writeVarInt(blockStateId);
    }
}
