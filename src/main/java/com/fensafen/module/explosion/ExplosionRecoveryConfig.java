/*
 * Reads the explosion-recovery settings into an immutable record: blocks-per-tick defaults to 2
 * and is raised to at least 1, and particles defaults to true.
 */
package com.fensafen.module.explosion;

import org.bukkit.configuration.file.FileConfiguration;

public record ExplosionRecoveryConfig(int blocksPerTick, boolean particles) {

    public static ExplosionRecoveryConfig from(FileConfiguration config) {
        return new ExplosionRecoveryConfig(
            Math.max(1, config.getInt("explosion-recovery.blocks-per-tick", 2)),
            config.getBoolean("explosion-recovery.particles", true)
        );
    }
}
