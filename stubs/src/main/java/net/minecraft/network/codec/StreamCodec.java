// Stand-in for the Paper server API (not the real server): writes values to a buffer and
// reads them back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
