// Stand-in for the Paper server API (not the real server): the game version's constants.
package net.minecraft;

public final class SharedConstants {
    /** The network protocol of Minecraft 1.21.4, which the stand-in plays. */
    public static int getProtocolVersion() {
        return 769;
    }
}
