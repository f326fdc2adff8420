package com.fensafen.module.auth.service;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Detects whether the running server stack requires <em>Strict UUID Verification</em>:
 * that is the case for online-mode servers and for servers behind a forwarding proxy.
 *
 * <h3>Detection methods</h3>
 * <ol>
 *   <li>{@code Bukkit.getOnlineMode()} — covers standalone online-mode servers.</li>
 *   <li>{@code org.spigotmc.SpigotConfig.bungee} — set to {@code true} when
 *       {@code bungee: true} is in {@code spigot.yml}; covers BungeeCord-forwarding setups.</li>
 *   <li>Paper's {@code config/paper-global.yml} {@code proxies.velocity.enabled} — covers
 *       Velocity-forwarding setups.</li>
 *   <li>Paper's legacy {@code paper.yml} {@code settings.velocity-support.enabled}.</li>
 *   <li>Reflection on Paper's {@code GlobalConfiguration}.</li>
 * </ol>
 *
 * <h3>Caching</h3>
 * The result is computed once and cached until {@link #invalidateCache()} is called.
 */
public final class ServerEnvironment {

    private static final Logger LOG = Bukkit.getLogger();

    /** Cached result — {@code null} until first call to {@link #isStrictUUIDVerificationRequired()}. */
    private static Boolean cachedResult = null;

    private ServerEnvironment() {}

    /**
     * Returns {@code true} if Strict UUID Verification should be activated by default.
     * The result is computed once and cached; subsequent calls return instantly.
     */
    public static boolean isStrictUUIDVerificationRequired() {
        // After the first probe, the environment is not read again until invalidateCache is
        // called.
        if (cachedResult != null) return cachedResult;

        boolean onlineMode  = Bukkit.getOnlineMode();
        boolean hasBungee   = isBungeeCordForwardingEnabled();
        boolean hasVelocity = isVelocityForwardingEnabled();

        // Any one of the three signals is enough to require strict verification.
        boolean required = onlineMode || hasBungee || hasVelocity;

        LOG.info("[FensaFen/Auth] Environment probe: online-mode=" + onlineMode
                + "  bungeecord=" + hasBungee
                + "  velocity=" + hasVelocity
                + "  → strictUUID=" + required);

        cachedResult = required;
        return required;
    }

    /**
     * Clears the cached result so the next call probes the environment again.
     */
    public static void invalidateCache() {
        cachedResult = null;
    }

    // -----------------------------------------------------------------------
    // Detection helpers
    // -----------------------------------------------------------------------

    private static boolean isBungeeCordForwardingEnabled() {
        try {
            // Looked up by reflection so this also runs on servers without the Spigot class. A
            // missing class, a missing field or a non-boolean value all end in the catch and yield
            // false.
            Class<?> spigotConfig = Class.forName("org.spigotmc.SpigotConfig");
            // 'bungee' is a public static boolean field.
            return (boolean) spigotConfig.getField("bungee").get(null);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isVelocityForwardingEnabled() {
        // 1. config/paper-global.yml
        File modernCfg = new File("config/paper-global.yml");
        // The path is relative to the process working directory.
        if (modernCfg.exists()) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(modernCfg);
            // A missing key defaults to false. Each source can only turn the result true; none can
            // veto a later one.
            if (cfg.getBoolean("proxies.velocity.enabled", false)) return true;
        }

        // 2. Legacy paper.yml
        File legacyCfg = new File("paper.yml");
        if (legacyCfg.exists()) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(legacyCfg);
            if (cfg.getBoolean("settings.velocity-support.enabled", false)) return true;
        }

        // 3. Reflection on GlobalConfiguration
        return isVelocityViaReflection();
    }

    /**
     * Last-resort reflection into Paper's internal {@code GlobalConfiguration} singleton.
     * Wrapped entirely in a try-catch so a missing class or field just returns
     * {@code false} instead of failing.
     */
    private static boolean isVelocityViaReflection() {
        try {
            Class<?> gc = Class.forName("io.papermc.paper.configuration.GlobalConfiguration");
            // A missing method, a missing field or a null along the chain throws and yields false.
            Object instance = gc.getMethod("get").invoke(null);
            Object proxies  = instance.getClass().getField("proxies").get(instance);
            Object velocity = proxies.getClass().getField("velocity").get(proxies);
            Object enabled  = velocity.getClass().getField("enabled").get(velocity);
            // Boolean.TRUE.equals returns false for null or any non-Boolean value.
            return Boolean.TRUE.equals(enabled);
        } catch (Exception ignored) {
            return false;
        }
    }
}
