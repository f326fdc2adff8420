// Stand-in for the Paper server API (not the real server): the server's last login packet, with the
// profile the player plays under.
package net.minecraft.network.protocol.login;

import com.mojang.authlib.GameProfile;

public record ClientboundLoginFinishedPacket(GameProfile gameProfile) {
}
