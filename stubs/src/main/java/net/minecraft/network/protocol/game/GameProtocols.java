// Stand-in for the Paper server API (not the real server): the game protocol's clientbound
// packets that the stand-in sends, with their ids.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class GameProtocols {
    public static final ProtocolInfo.Unbound<ClientGamePacketListener, RegistryFriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            new ProtocolInfo.Unbound<>(Map.of(
                    ClientboundAnimatePacket.class, 0x02,
                    ClientboundBlockUpdatePacket.class, 0x09,
                    ClientboundMoveEntityPacket.class, 0x30,
                    ClientboundRotateHeadPacket.class, 0x4D));
}
