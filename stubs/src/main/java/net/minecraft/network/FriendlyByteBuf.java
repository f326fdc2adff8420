// Stand-in for the Paper server API (not the real server): a byte buffer that writes the
// game's encodings (VarInt, packed block positions) to a Netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Seven bits a byte, low bits first; the high bit says another byte follows. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** x in the top 26 bits, z in the next 26, y in the low 12, as the game packs a BlockPos. */
    public FriendlyByteBuf writeBlockPos(int x, int y, int z) {
        source.writeLong(((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF));
        return this;
    }

    public FriendlyByteBuf writeShort(int value) { source.writeShort(value); return this; }
    public FriendlyByteBuf writeByte(int value) { source.writeByte(value); return this; }
    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
}
