// Stand-in for the Paper server API (not the real server): a protocol's packets and the
// codec that writes each one as its id followed by its fields.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public interface ProtocolInfo<T extends PacketListener> {
    StreamCodec<ByteBuf, Packet<? super T>> codec();

    /** The packet ids of a protocol, not yet bound to the buffer its codec writes through. */
    final class Unbound<T extends PacketListener, B extends FriendlyByteBuf> {
        private final Map<Class<?>, Integer> ids;

        public Unbound(Map<Class<?>, Integer> ids) {
            this.ids = Map.copyOf(ids);
        }

        public ProtocolInfo<T> bind(Function<ByteBuf, B> bufferFactory) {
            return () -> new StreamCodec<>() {
                @Override
                public void encode(ByteBuf buffer, Packet<? super T> packet) {
                    Integer id = ids.get(packet.getClass());
                    if (id == null) {
                        throw new IllegalArgumentException(packet.getClass().getSimpleName() + " is not in this protocol");
                    }
                    B wrapped = bufferFactory.apply(buffer);
                    wrapped.writeVarInt(id);
                    packet.write(wrapped);
                }
            };
        }
    }
}
