// Stand-in for the Paper server API (not the real server): the side that handles a
// protocol's packets.
package net.minecraft.network;

public interface PacketListener {
}
