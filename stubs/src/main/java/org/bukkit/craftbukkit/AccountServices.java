// Stand-in for the account-profile and session services (not the real ones), on loopback.
// Accounts are the names given with "account NAME"; hasJoined answers with the profile only after
// the client's join call with the same server hash.
package org.bukkit.craftbukkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServices {
    /** The system properties that point the plug-in at these services. */
    public static final String PROFILE_URL_PROPERTY = "fensafen.auth.profile-url";
    public static final String SESSION_URL_PROPERTY = "fensafen.auth.session-url";
    private static volatile AccountServices current;
    /** Canonical account names by lower-cased name. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** The server hash of each account's last join call. */
    private final Map<UUID, String> joins = new ConcurrentHashMap<>();
    private final HttpServer profiles;
    private final HttpServer sessions;

    private AccountServices(int profilePort, int sessionPort) throws IOException {
        profiles = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), profilePort), 0);
        profiles.createContext("/users/profiles/minecraft/", this::profile);
        sessions = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), sessionPort), 0);
        sessions.createContext("/session/minecraft/join", this::join);
        sessions.createContext("/session/minecraft/hasJoined", this::hasJoined);
        profiles.start();
        sessions.start();
    }

    /** Starts both services (port 0: any free port) and sets the system properties to them. */
    public static AccountServices start(int profilePort, int sessionPort) throws IOException {
        AccountServices services = new AccountServices(profilePort, sessionPort);
        System.setProperty(PROFILE_URL_PROPERTY, "http://127.0.0.1:" + services.profiles.getAddress().getPort());
        System.setProperty(SESSION_URL_PROPERTY, services.sessionUrl());
        current = services;
        return services;
    }

    public static AccountServices current() {
        return current;
    }

    public String sessionUrl() {
        return "http://127.0.0.1:" + sessions.getAddress().getPort();
    }

    public void addAccount(String name) {
        accounts.put(name.toLowerCase(Locale.ROOT), name);
    }

    /** The account's UUID, derived from its name. */
    public static UUID uuidOf(String name) {
        // The public account service gives each account a random id. Here the id is derived from
        // the name, so the same name always gets the same UUID.
        return UUID.nameUUIDFromBytes(("Account:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        profiles.stop(0);
        sessions.stop(0);
    }

    private void profile(HttpExchange exchange) throws IOException {
        String name = accounts.get(exchange.getRequestURI().getPath().replaceFirst(".*/", "").toLowerCase(Locale.ROOT));
        if (name == null) {
            send(exchange, 404, null);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", hex(uuidOf(name)));
        body.addProperty("name", name);
        send(exchange, 200, body);
    }

    /** The client's join call: selectedProfile (the account's id) and serverId (the server hash). */
    private void join(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only selectedProfile and serverId are read. The client's accessToken is not checked,
        // whereas the public session service refuses a join whose token is not valid.
        String id = request.get("selectedProfile").getAsString();
        for (String name : accounts.values()) {
            if (hex(uuidOf(name)).equals(id)) {
                joins.put(uuidOf(name), request.get("serverId").getAsString());
                send(exchange, 204, null);
                return;
            }
        }
        send(exchange, 403, null);
    }

    private void hasJoined(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        String name = accounts.get(query.getOrDefault("username", "").toLowerCase(Locale.ROOT));
        // Any ip parameter in the query is ignored. The public service compares it with the
        // joining client's address when it is given.
        if (name == null || !query.get("serverId").equals(joins.get(uuidOf(name)))) {
            send(exchange, 204, null);
            return;
        }
        JsonObject textures = new JsonObject();
        textures.addProperty("name", "textures");
        textures.addProperty("value", Base64.getEncoder().encodeToString(("{\"profileName\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8)));
        // The textures property carries a fixed signature here. The public session service signs
        // the value, so a signature check against its key would fail on this one.
        textures.addProperty("signature", "stand-in");
        JsonArray properties = new JsonArray();
        properties.add(textures);
        JsonObject body = new JsonObject();
        body.addProperty("id", hex(uuidOf(name)));
        body.addProperty("name", name);
        body.add("properties", properties);
        send(exchange, 200, body);
    }

    private static String hex(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
