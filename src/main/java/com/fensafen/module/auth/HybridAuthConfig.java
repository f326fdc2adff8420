/*
 * Builds the auth module's settings from the plugin's configuration file, with a default for every
 * key under the auth section. The secure mask location is resolved against a loaded world when the
 * settings are read, so callers get a ready-made Location.
 */
package com.fensafen.module.auth;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

public record HybridAuthConfig(
        boolean hybridMode,
        int kickTimeoutSeconds,
        int maxAccountsPerIp,
        int sessionTimeoutMinutes,
        int premiumCacheMinutes,
        Location secureMaskLocation
) {

    /**
     * Keys that are missing fall back to hybrid mode on, a 60 second kick timeout, 2 accounts per
     * IP, 5 minute sessions and 30 minute premium caching.
     */
    public static HybridAuthConfig from(FileConfiguration config) {
        String worldName = config.getString("auth.secure-mask-location.world", "world");
        World world = Bukkit.getWorld(worldName);
        // An unknown or unloaded world name falls back to the first world Bukkit reports.
        if (world == null) {
            world = Bukkit.getWorlds().get(0);
        }

        // The default position 0.5, 80, 0.5 is the centre of the block column at x 0, z 0. Yaw and
        // pitch are read as doubles and narrowed to the floats Location takes.
        Location secureLocation = new Location(
                world,
                config.getDouble("auth.secure-mask-location.x", 0.5D),
                config.getDouble("auth.secure-mask-location.y", 80.0D),
                config.getDouble("auth.secure-mask-location.z", 0.5D),
                (float) config.getDouble("auth.secure-mask-location.yaw", 0.0D),
                (float) config.getDouble("auth.secure-mask-location.pitch", 0.0D)
        );

        return new HybridAuthConfig(
                config.getBoolean("auth.hybrid-mode", true),
                config.getInt("auth.kick-timeout-seconds", 60),
                config.getInt("auth.max-accounts-per-ip", 2),
                config.getInt("auth.session-timeout-minutes", 5),
                config.getInt("auth.premium-cache-minutes", 30),
                secureLocation
        );
    }
}
