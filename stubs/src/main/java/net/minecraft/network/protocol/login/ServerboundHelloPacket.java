// Stand-in for the Paper server API (not the real server): the client's first login packet.
package net.minecraft.network.protocol.login;

import java.util.UUID;

public record ServerboundHelloPacket(String name, UUID profileId) {
}
