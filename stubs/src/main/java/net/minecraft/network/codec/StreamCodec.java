// Stand-in for the Paper server API (not the real server): writes values to a buffer.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    void encode(B buffer, V value);
}
