package com.fensafen.config;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Central access point for styled messages defined in messages.yml.
 *
 * <p>Strings are parsed with MiniMessage, supporting modern hex colors
 * (e.g. {@code <#FF5555>}) and gradients.</p>
 *
 * <p>Missing keys fall back to the hard-coded defaults in {@link #DEFAULTS}, so a
 * partially-filled (or empty) messages.yml never breaks the plugin.</p>
 */
public final class MessageService {

    /** Fallback raw (MiniMessage) strings used when messages.yml omits a key. */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("prefix", "<gray>[<aqua>FensaFen</aqua>]</gray> "), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("no-permission", "<red>You do not have permission to do that.</red>"), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("player-only", "<red>This command can only be run by a player.</red>"), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("unknown-command", "<red>Unknown command.</red>"), //$NON-NLS-1$ //$NON-NLS-2$

            Map.entry("combatlog.no-permission", "<red>You do not have permission to do that.</red>"), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("combatlog.penalty-relocated", "<red>You combat-logged and were relocated to spawn.</red>"), //$NON-NLS-1$ //$NON-NLS-2$

            Map.entry("fensafen.gc-start", "<yellow>Requesting garbage collection...</yellow>"), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("fensafen.gc-finish", "<green>Garbage collection requested.</green>"), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("fensafen.reload-start", "<yellow>Reloading FensaFen configuration...</yellow>"), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("fensafen.reload-done", //$NON-NLS-1$
                    "<green>Reloaded config.yml and messages.yml (<white><modules></white> module(s) refreshed).</green>"), //$NON-NLS-1$
            Map.entry("fensafen.no-permission", "<red>You do not have permission to do that.</red>") //$NON-NLS-1$ //$NON-NLS-2$
    );

    private final JavaPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Only used in parse(), as the fallback when MiniMessage throws; it reads '&' color codes.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();

    /** Replaceable so {@link #reload()} can swap in a fresh file. */
    private volatile FileConfiguration messages;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.messages = load(plugin);
    }

    private static FileConfiguration load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml"); //$NON-NLS-1$
        // Bukkit returns an empty configuration when the file is missing or unreadable, so every
        // key then falls back to DEFAULTS.
        return YamlConfiguration.loadConfiguration(file);
    }

    /** Re-reads messages.yml from disk. */
    public void reload() {
        // The whole configuration is replaced in one write; the field is volatile so other threads
        // see the new file on their next lookup.
        this.messages = load(plugin);
    }

    private String prefix() {
        return resolveRaw("prefix"); //$NON-NLS-1$
    }

    /** Resolves a key, preferring messages.yml and falling back to the built-in default. */
    private String resolveRaw(String path) {
        // The volatile field is read once into a local, so a concurrent reload() cannot swap files
        // between the null check and getString.
        FileConfiguration current = messages;
        String value = current == null ? null : current.getString(path);
        // An empty string in messages.yml counts as missing, so the built-in default is used
        // instead.
        if (value == null || value.isEmpty()) {
            value = DEFAULTS.get(path);
        }
        // A key with neither a file value nor a default renders as the key itself, e.g. "foo.bar"
        // becomes "<gray>foo.bar</gray>".
        return value != null ? value : "<gray>" + path + "</gray>"; // last-ditch visible marker //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Fetches a message (prefixed) and parses MiniMessage formatting. */
    public Component get(String path) {
        // The prefix goes through the same lookup, so an empty prefix in the file falls back to
        // the default prefix.
        return parse(prefix() + resolveRaw(path));
    }

    /** Fetches a message (prefixed), substitutes {@code <name>} placeholders, parses MiniMessage. */
    public Component get(String path, Map<String, String> placeholders) {
        // Placeholders are applied after the prefix is prepended, so the prefix text is also
        // subject to substitution.
        return parse(applyPlaceholders(prefix() + resolveRaw(path), placeholders));
    }

    /** Fetches a message WITHOUT the shared prefix (e.g. headers / list bodies). */
    public Component line(String path) {
        return line(path, null);
    }

    /** Fetches a message without the shared prefix and substitutes placeholders. */
    public Component line(String path, Map<String, String> placeholders) {
        return parse(applyPlaceholders(resolveRaw(path), placeholders));
    }

    /** Returns the raw (unprefixed) MiniMessage string with placeholders substituted. */
    public String plain(String path, Map<String, String> placeholders) {
        return applyPlaceholders(resolveRaw(path), placeholders);
    }

    /**
     * Null or empty placeholders return raw unchanged, and so does a null raw.
     */
    private static String applyPlaceholders(String raw, Map<String, String> placeholders) {
        if (raw == null || placeholders == null || placeholders.isEmpty()) {
            return raw;
        }
        String result = raw;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Each key is wrapped in angle brackets, e.g. key "modules" replaces every
            // "<modules>". Entries apply in the map's iteration order.
            result = result.replace("<" + entry.getKey() + ">", entry.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    /**
     * Parses MiniMessage formatting; if that fails, the string is read with
     * legacy {@code &} codes instead. Null or blank input yields an empty component.
     */
    public Component parse(String raw) {
        // Whitespace-only strings count as blank, so they yield an empty component.
        if (raw == null || raw.isBlank()) {
            return Component.empty();
        }
        try {
            return miniMessage.deserialize(raw);
        } catch (Exception ignored) {
            return legacy.deserialize(raw);
        }
    }

    /** Returns the untouched raw string. */
    public String getRaw(String path) {
        return resolveRaw(path);
    }
}
