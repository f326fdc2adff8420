// Stand-in for the Paper server API (not the real server): the client's side of the game
// protocol.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
