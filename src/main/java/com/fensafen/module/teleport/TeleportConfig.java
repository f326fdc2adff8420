/*
 * Holds the teleport module's settings, read once from the plugin configuration with a default for
 * each absent key and a lower bound applied to every value.
 */
package com.fensafen.module.teleport;

import org.bukkit.configuration.file.FileConfiguration;

/** Immutable settings for the teleport module. */
public record TeleportConfig(
        int warmupSeconds,
        double cancelMoveDistance,
        int requestTimeoutSeconds,
        int rtpRadius,
        int rtpMinRadius,
        int rtpMaxAttempts
) {

    /** Reads the {@code teleport.*} block, clamping every value to a sane floor. */
    public static TeleportConfig from(FileConfiguration config) {
        // Each value is floored, not rejected: a warmup of -2 becomes 0 (an instant teleport in
        // TeleportEngine), a radius of 10 becomes 64 and a timeout of 2 becomes 5; min-radius is
        // not compared with radius here.
        return new TeleportConfig(
                Math.max(0, config.getInt("teleport.warmup-seconds", 3)),
                Math.max(0.1, config.getDouble("teleport.cancel-move-distance", 0.5)),
                Math.max(5, config.getInt("teleport.request-timeout-seconds", 60)),
                Math.max(64, config.getInt("teleport.rtp.radius", 5000)),
                Math.max(0, config.getInt("teleport.rtp.min-radius", 250)),
                Math.max(1, config.getInt("teleport.rtp.max-attempts", 12))
        );
    }
}
