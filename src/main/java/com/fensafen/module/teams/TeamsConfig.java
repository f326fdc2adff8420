/*
 * Reads the teams settings into a record once, each key with its own default. Code holding the
 * record does not see later edits to the config. Three integers are clamped to a floor and the
 * rest are taken exactly as configured.
 */
package com.fensafen.module.teams;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable snapshot of the {@code teams.*} config block.
 */
public record TeamsConfig(boolean forceNoPvp,
                          int maxTeamSize,
                          int inviteTimeoutSeconds,
                          int pageSize,
                          double warProximityBlocks,
                          int warScanIntervalTicks,
                          boolean autoBannerShields,
                          boolean autoWarEnabled,
                          int autoWarWindowSeconds,
                          int autoWarMinPerSide) {

    public static TeamsConfig from(FileConfiguration config) {
        return new TeamsConfig(
                config.getBoolean("teams.force-no-pvp", false),
                config.getInt("teams.max-size", 8),
                config.getInt("teams.invite-timeout-seconds", 60),
                config.getInt("teams.page-size", 8),
                config.getDouble("teams.war-proximity-blocks", 15.0D),
                Math.max(1, config.getInt("teams.war-scan-interval-ticks", 15)),
                config.getBoolean("teams.auto-banner-shields", true),
                config.getBoolean("teams.auto-war.enabled", true),
                Math.max(5, config.getInt("teams.auto-war.window-seconds", 30)),
                Math.max(2, config.getInt("teams.auto-war.min-per-side", 2))
        );
    }
}
