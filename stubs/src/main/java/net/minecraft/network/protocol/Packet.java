// Stand-in for the Paper server API (not the real server): a packet of the game protocol;
// it travels as an object and is written to bytes by its protocol's codec.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** Writes the packet's fields, after the id its protocol gives it. */
    void write(FriendlyByteBuf buffer);
}
