/*
 * The from factory reads every key with a default and clamps each numeric value to a floor, so
 * later code can rely on positive timers and radii. Blocked item names are turned into Materials,
 * and the marker entity name is turned into an EntityType. Config changes take effect only when
 * from is called again.
 */
package com.fensafen.module.combatlog;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Immutable snapshot of every {@code combat-log.*} tunable read from
 * {@code config.yml}.
 */
public record CombatLogConfig(
    int initialSeconds,
    int incrementSeconds,
    int maxSeconds,
    int penaltyRejoinSeconds,
    double recoveryRadiusBlocks,
    double opponentRadiusBlocks,
    Set<Material> blockedItems,
    boolean environmentalAttribution,
    double lifestealHeartLoss,
    boolean markerEnabled,
    EntityType markerEntityType,
    int markerLifespanSeconds
) {

    /**
     * The clamps are: initial, increment, rejoin and marker lifespan at least 1; both radii at
     * least 1.0; lifesteal loss at least 0.0; and max at least initial. For example, initial 30
     * with max 20 gives max 30.
     */
    public static CombatLogConfig from(FileConfiguration config) {
        int initial = Math.max(1, config.getInt("combat-log.timer.initial-seconds", 10));
        int increment = Math.max(1, config.getInt("combat-log.timer.increment-seconds", 10));
        int max = Math.max(initial, config.getInt("combat-log.timer.max-seconds", 120));
        int rejoin = Math.max(1, config.getInt("combat-log.penalty.rejoin-seconds", 180));
        double radius = Math.max(1.0, config.getDouble("combat-log.penalty.recovery-radius-blocks", 5.0));
        double opponentRadius = Math.max(1.0, config.getDouble("combat-log.opponent-radius-blocks", 50.0));

        List<String> rawBlocked = config.getStringList("combat-log.blocked-items");
        // A missing list and an explicitly empty list both get ender pearl and chorus fruit.
        if (rawBlocked.isEmpty()) {
            rawBlocked = List.of("ENDER_PEARL", "CHORUS_FRUIT");
        }
        Set<Material> blocked = new LinkedHashSet<>();
        for (String name : rawBlocked) {
            // Names are trimmed and uppercased, and names that do not match a Material are dropped
            // without warning. The LinkedHashSet merges duplicates and keeps the config order.
            Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
            if (material != null) {
                blocked.add(material);
            }
        }

        boolean envAttribution = config.getBoolean("combat-log.environmental-attribution", true);
        double lifestealLoss = Math.max(0.0, config.getDouble("combat-log.penalty.lifesteal-heart-loss", 2.0));

        boolean markerEnabled = config.getBoolean("combat-log.penalty.marker.enabled", true);
        EntityType markerType = parseEntityType(config.getString("combat-log.penalty.marker.entity-type", "ARMOR_STAND"));
        int markerLifespan = Math.max(1, config.getInt("combat-log.penalty.marker.lifespan-seconds", 60));

        return new CombatLogConfig(
            initial, increment, max,
            rejoin, radius, opponentRadius,
            blocked,
            envAttribution, lifestealLoss,
            markerEnabled, markerType, markerLifespan
        );
    }

    /**
     * A null or unrecognised name falls back to ARMOR_STAND. valueOf needs the exact enum constant
     * name after trimming and uppercasing.
     */
    private static EntityType parseEntityType(String raw) {
        if (raw == null) {
            return EntityType.ARMOR_STAND;
        }
        try {
            return EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return EntityType.ARMOR_STAND;
        }
    }
}
