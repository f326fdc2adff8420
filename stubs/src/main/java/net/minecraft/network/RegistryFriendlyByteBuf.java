// Stand-in for the Paper server API (not the real server): a game buffer that also carries
// the server's registries, for packets that name registry entries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /** Wraps each Netty buffer a protocol codec is given. */
    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) {
        return source -> new RegistryFriendlyByteBuf(source, registryAccess);
    }
}
