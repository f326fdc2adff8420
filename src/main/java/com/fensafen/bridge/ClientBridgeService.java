/*
 * Relays JSON messages over one plugin-message channel between the server and players who run the
 * companion client mod. Each outbound method builds a JSON object tagged with a "type" field and
 * hands it to send, which serializes it as UTF-8 and delivers it on the main server thread.
 * Inbound packets are size-checked, parsed and dispatched by type. A "prefs" packet records the
 * player's display choices in a shared concurrent map and asks the teams service to push logos,
 * while a "team-logo-image" packet forwards a checked base64 image. Nothing is received until
 * start has registered the channel and the quit listener.
 */
package com.fensafen.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fensafen.FensaFenPlugin;
import com.fensafen.module.teams.TeamsModule;
import com.fensafen.module.teams.TeamsService;
import com.fensafen.module.waypoint.Waypoint;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Two-way plugin-message channel with the optional client mod.
 *
 * Inbound  (FROM client):  prefs (combat/welcome display choice), team-logo images
 * Outbound (TO client):    combat timer, waypoints, opponent location, team logos
 */
public final class ClientBridgeService implements PluginMessageListener, Listener {

    /**
     * The same name is used to register both directions and to check, per player, that the client
     * listens on it before sending.
     */
    public static final String CHANNEL = "fensafen:data";

    /** Hard cap on the size of an inbound packet. */
    private static final int MAX_INBOUND_BYTES = 32_768;

    /** Longest accepted base64 team logo image. */
    private static final int MAX_LOGO_IMAGE_B64 = 24_000;

    /** How the client displays the combat timer. */
    public enum CombatDisplay { BOSSBAR, HOTBAR_TEXT, HIDDEN }

    /** How the client displays the welcome after login. */
    public enum WelcomeDisplay { TITLE, CHAT, HIDDEN }

    /**
     * DEFAULT is returned for players who never sent prefs, and its two values are also the
     * per-field fallbacks used in handlePrefs.
     */
    public record ClientPrefs(CombatDisplay combat, WelcomeDisplay welcome) {
        public static final ClientPrefs DEFAULT = new ClientPrefs(CombatDisplay.BOSSBAR, WelcomeDisplay.TITLE);
    }

    private final FensaFenPlugin plugin;
    private final Gson gson = new Gson();
    /**
     * Keyed by player UUID; an entry exists only after a prefs packet and is removed on quit or
     * shutdown, which is what hasClientMod relies on.
     */
    private final Map<UUID, ClientPrefs> prefsByPlayer = new ConcurrentHashMap<>();

    public ClientBridgeService(FensaFenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registering this object as an event listener is what makes onQuit fire and clean up the
     * prefs map.
     */
    public void start() {
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Clearing the map makes hasClientMod report false for every player afterwards.
     */
    public void shutdown() {
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
        prefsByPlayer.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A player who rejoins counts as having no mod until the client sends prefs again.
        prefsByPlayer.remove(event.getPlayer().getUniqueId());
    }

    /** True only once the client has sent its prefs. */
    public boolean hasClientMod(Player player) {
        return prefsByPlayer.containsKey(player.getUniqueId());
    }

    /** The client's prefs, or the defaults if none were sent. */
    public ClientPrefs prefs(Player player) {
        return prefsByPlayer.getOrDefault(player.getUniqueId(), ClientPrefs.DEFAULT);
    }

    // --- Outbound: server -> client ---

    public void sendCombat(Player player, long remainingMillis, long totalMillis) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "combat");
        json.addProperty("remainingMs", remainingMillis);
        json.addProperty("totalMs", totalMillis);
        send(player, json);
    }

    public void sendWaypoints(Player player, List<Waypoint> waypoints) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "waypoints");

        JsonArray list = new JsonArray();
        for (Waypoint wp : waypoints) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", wp.name());
            entry.addProperty("dimension", dimensionKey(wp.world()));
            entry.addProperty("x", wp.x());
            entry.addProperty("y", wp.y());
            entry.addProperty("z", wp.z());
            // The "team" key carries the waypoint's transient flag, not a team name.
            entry.addProperty("team", wp.isTransient());
            list.add(entry);
        }
        json.add("list", list);
        send(player, json);
    }

    public void sendOpponentLocation(Player player, String opponentName, int x, int y, int z) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "opponent");
        json.addProperty("name", opponentName);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        send(player, json);
    }

    /**
     * Team logo state: teamId -> base64 image, and memberName -> teamId.
     */
    public void sendTeamLogos(Player player, Map<String, String> teamImages, Map<String, String> memberTeams) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "team-logos");

        JsonObject teams = new JsonObject();
        // Each teamId becomes a JSON key with its base64 image as the value, and members below map
        // memberName to teamId the same way.
        teamImages.forEach(teams::addProperty);

        JsonObject members = new JsonObject();
        memberTeams.forEach(members::addProperty);

        json.add("teams", teams);
        json.add("members", members);
        send(player, json);
    }

    /**
     * Serialization happens inside the task, so an off-thread call serializes the captured object
     * later on the main thread. The online and channel checks also run then, so a player who left
     * in the meantime is skipped.
     */
    private void send(Player player, JsonObject json) {
        Runnable task = () -> {
            if (player.isOnline() && player.getListeningPluginChannels().contains(CHANNEL)) {
                player.sendPluginMessage(plugin, CHANNEL, gson.toJson(json).getBytes(StandardCharsets.UTF_8));
            }
        };
        // On the main thread the message goes out at once; from any other thread it is queued with
        // the scheduler for a later tick.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Returns the loaded world's namespaced key in namespace:key form, or the raw world name when
     * no world of that name is loaded.
     */
    private String dimensionKey(String worldName) {
        World world = Bukkit.getWorld(worldName);
        return world == null ? worldName : world.getKey().toString();
    }

    // --- Inbound: client -> server ---

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel)) {
            return;
        }
        // Empty packets and packets over 32,768 bytes are dropped before any string is built or
        // parsed.
        if (message.length == 0 || message.length > MAX_INBOUND_BYTES) {
            return;
        }

        final JsonObject json;
        // Malformed JSON, or valid JSON whose top level is not an object (such as an array),
        // throws here and the packet is silently dropped.
        try {
            json = JsonParser.parseString(new String(message, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Throwable ignored) {
            return;
        }

        // A packet without a type becomes the empty string and falls through to the default
        // branch, which ignores it.
        String type = json.has("type") ? json.get("type").getAsString() : "";
        switch (type) {
            case "prefs" -> handlePrefs(player, json);
            case "team-logo-image" -> handleTeamLogoImage(player, json);
            default -> {
            }
        }
    }

    private void handlePrefs(Player player, JsonObject json) {
        // Missing or unrecognized fields fall back to BOSSBAR and TITLE, the same values as
        // ClientPrefs.DEFAULT.
        CombatDisplay combat = parseEnum(CombatDisplay.values(), json, "combat", CombatDisplay.BOSSBAR);
        WelcomeDisplay welcome = parseEnum(WelcomeDisplay.values(), json, "welcome", WelcomeDisplay.TITLE);
        // Storing the prefs marks the player as having the mod, and the logo push that follows
        // only happens when the teams module is present.
        prefsByPlayer.put(player.getUniqueId(), new ClientPrefs(combat, welcome));
        // Client exists now: push team logo state to it.
        teamsService().ifPresent(teams -> teams.pushLogosTo(player));
    }

    private void handleTeamLogoImage(Player player, JsonObject json) {
        if (!json.has("image")) {
            return;
        }
        // Empty string clears the team's image.
        String base64 = json.get("image").getAsString();
        // An empty string skips the checks and means "clear". Otherwise, anything over 24,000
        // characters, or with characters outside the base64 alphabet plus CR and LF, is dropped; a
        // 24,001-character string is rejected with no reply.
        if (!base64.isEmpty() && (base64.length() > MAX_LOGO_IMAGE_B64 || !base64.matches("[A-Za-z0-9+/=\\r\\n]+"))) {
            return;
        }
        // The empty string is turned into null before it reaches the teams service.
        teamsService().ifPresent(teams -> teams.setTeamLogoImage(player, base64.isEmpty() ? null : base64));
    }

    /**
     * Empty when the module manager yields no "teams-system" module of that type, which turns both
     * callers into no-ops.
     */
    private Optional<TeamsService> teamsService() {
        return plugin.moduleManager().module("teams-system", TeamsModule.class)
                .map(TeamsModule::teamsService);
    }

    /**
     * Matches case-insensitively by upper-casing with Locale.ROOT. For example, "hotbar_text"
     * becomes HOTBAR_TEXT, while "bar" matches nothing and returns the fallback.
     */
    private static <E extends Enum<E>> E parseEnum(E[] values, JsonObject json, String key, E fallback) {
        if (!json.has(key)) {
            return fallback;
        }
        String raw = json.get(key).getAsString().toUpperCase(Locale.ROOT);
        for (E value : values) {
            if (value.name().equals(raw)) {
                return value;
            }
        }
        return fallback;
    }
}
