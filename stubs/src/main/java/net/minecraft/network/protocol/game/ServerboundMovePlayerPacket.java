// Stand-in for the Paper server API (not the real server): a client's position update.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
    private final double x;
    private final double y;
    private final double z;

    public ServerboundMovePlayerPacket(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
