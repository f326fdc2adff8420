/*
 * Bridges a Minecraft server and a Discord bot. It holds a Gateway WebSocket open: the Hello
 * payload starts heartbeats and identifies the bot, and dispatched messages become in-game chat or
 * link PIN requests. Outgoing text goes to the REST channel-messages endpoint. A PIN issued in
 * Discord is stored in discord_links until the player enters it in game, which marks the row
 * verified and whitelists the player. Gateway fields are read mostly by regular expressions over
 * raw text, and the socket, sequence and heartbeat state is shared by the listener thread, the
 * single scheduler thread and Bukkit tasks.
 */
package com.fensafen.module.discord;

import com.fensafen.FensaFenPlugin;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class DiscordBotService {

    /**
     * Gateway intent bits for guild messages (bit 9) and message content (bit 15); identify ORs
     * them to 512 | 32768 = 33280.
     */
    private static final int INTENTS_GUILD_MESSAGES = 1 << 9;
    private static final int INTENTS_MESSAGE_CONTENT = 1 << 15;
    /**
     * These patterns match the first occurrence in the raw payload text; they parse no JSON.
     */
    private static final Pattern OP_PATTERN = Pattern.compile("\\\"op\\\"\\s*:\\s*(\\d+)");
    /**
     * Group 1 is either the literal "null" or digits; extractSequence maps "null" to -1 so it
     * never overwrites a stored sequence.
     */
    private static final Pattern SEQ_PATTERN = Pattern.compile("\\\"s\\\"\\s*:\\s*(null|\\d+)");
    /**
     * Read only from the Hello payload (op 10); when it is absent, handlePayload falls back to
     * 45000 ms.
     */
    private static final Pattern HEARTBEAT_PATTERN = Pattern.compile("\\\"heartbeat_interval\\\"\\s*:\\s*(\\d+)");
    /**
     * Source of the six-digit link PINs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FensaFenPlugin plugin;
    private final DiscordRelayConfig config;
    private final HttpClient httpClient;
    private final ScheduledExecutorService scheduler;
    private final Executor asyncExecutor;
    /**
     * Set in onOpen and cleared in onClose and onError; heartbeats, identify and shutdown read it
     * from other threads, hence volatile.
     */
    private volatile WebSocket webSocket;
    /**
     * Filled from the READY event; handleDispatch ignores messages whose author id equals it, so
     * the bot never relays its own posts back into the game.
     */
    private volatile String botUserId;
    /**
     * Last dispatch sequence, -1 until one arrives; heartbeats send it, or null while it is
     * negative.
     */
    private final AtomicLong sequence = new AtomicLong(-1L);
    private final AtomicInteger heartbeatIntervalMs = new AtomicInteger(0);
    private volatile ScheduledFuture<?> heartbeatFuture;
    /**
     * Gates reconnects and heartbeats: false until start passes its checks, and false again from
     * shutdown on.
     */
    private volatile boolean started;

    public DiscordBotService(FensaFenPlugin plugin, DiscordRelayConfig config) {
        this.plugin = plugin;
        this.config = config;
        // One client serves both the Gateway WebSocket and the REST posts; the 10 s timeout bounds
        // the connection setup.
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        // One daemon thread runs reconnects and heartbeat ticks in turn and does not keep the JVM
        // alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "fensafen-discord-bot");
            thread.setDaemon(true);
            return thread;
        });
        // Blocking database work is handed to the Bukkit async pool, not the common fork-join
        // pool.
        this.asyncExecutor = command -> Bukkit.getScheduler().runTaskAsynchronously(plugin, command);
    }

    /**
     * When the bot is disabled or has no token, this only logs and leaves started false, so no
     * reconnect is ever scheduled.
     */
    public void start() {
        if (!config.botEnabled() || config.botToken().isBlank()) {
            plugin.getLogger().info("[DiscordBot] Bot bridge disabled. Enable discord-bot and provide token to activate.");
            return;
        }
        started = true;
        connectGateway();
    }

    /**
     * started is cleared first, so the onClose that sendClose triggers does not schedule a
     * reconnect; the scheduler is then stopped, so nothing queued on it runs.
     */
    public void shutdown() {
        started = false;
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown");
        }
        ScheduledFuture<?> heartbeat = heartbeatFuture;
        if (heartbeat != null) {
            heartbeat.cancel(true);
            heartbeatFuture = null;
        }
        scheduler.shutdownNow();
    }

    /**
     * verifyLinkPin answers false at once when this is false; the command channel is needed
     * because PINs are only issued there.
     */
    public boolean isLinkingEnabled() {
        return config.botEnabled() && !config.botToken().isBlank() && !config.commandChannelId().isBlank();
    }

    /**
     * Skipped silently when the chat channel is unset; both parts are markdown-escaped, so the
     * name "a_b" posts as "a\_b".
     */
    public void relayMinecraftChat(String playerName, String rawMessage) {
        if (!config.botEnabled() || config.botToken().isBlank() || config.chatChannelId().isBlank()) {
            return;
        }
        String content = "**" + escapeMarkdown(playerName) + "**: " + escapeMarkdown(rawMessage);
        sendChannelMessage(config.chatChannelId(), content);
    }

    /**
     * The database check runs on the async pool and the whitelist change is scheduled on the main
     * thread. The future completes with the verification result without waiting for that task, and
     * completes exceptionally if verifyPinInternal throws.
     */
    public CompletableFuture<Boolean> verifyLinkPin(Player player, String pin) {
        if (!isLinkingEnabled()) {
            return CompletableFuture.completedFuture(false);
        }
        UUID playerUuid = player.getUniqueId();
        return CompletableFuture.supplyAsync(() -> verifyPinInternal(playerUuid, pin), asyncExecutor)
            .thenApply(verified -> {
                if (verified) {
                    Bukkit.getScheduler().runTask(plugin, () -> player.setWhitelisted(true));
                }
                return verified;
            });
    }

    /**
     * The socket field is set by the listener's onOpen, before any payload arrives. A failed
     * connect schedules a retry.
     */
    private void connectGateway() {
        // Both an invalid URI from a bad gateway-url setting and a failed connection end up in
        // exceptionally below.
        URI gatewayUri = URI.create(config.gatewayUrl());
        httpClient.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .buildAsync(gatewayUri, new GatewayListener())
            .exceptionally(ex -> {
                plugin.getLogger().warning("[DiscordBot] Gateway connect failed: " + ex.getMessage());
                scheduleReconnect();
                return null;
            });
    }

    /**
     * Each failure waits 5 s, so while started the connection is retried every 5 s with no limit
     * on attempts.
     */
    private void scheduleReconnect() {
        if (!started) {
            return;
        }
        scheduler.schedule(this::connectGateway, 5, TimeUnit.SECONDS);
    }

    /**
     * Cancelling the previous schedule keeps a second Hello, after a reconnect, from running two
     * heartbeat loops. The first beat waits one full interval: with 41250 ms, beats go out at
     * 41.25 s, 82.5 s and so on.
     */
    private void startHeartbeats(long intervalMillis) {
        heartbeatIntervalMs.set((int) intervalMillis);
        ScheduledFuture<?> existing = heartbeatFuture;
        if (existing != null) {
            existing.cancel(false);
        }
        heartbeatFuture = scheduler.scheduleAtFixedRate(() -> {
            if (!started || webSocket == null) {
                return;
            }
            // With seq -1 the beat is {"op":1,"d":null}; with seq 42 it is {"op":1,"d":42}.
            long seq = sequence.get();
            String payload = seq < 0
                ? "{\"op\":1,\"d\":null}"
                : "{\"op\":1,\"d\":" + seq + "}";
            webSocket.sendText(payload, true);
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends op 2 with the token and intents right after the Hello starts the heartbeats; it does
     * nothing if the socket is already gone.
     */
    private void identify() {
        WebSocket socket = webSocket;
        if (socket == null) {
            return;
        }
        int intents = INTENTS_GUILD_MESSAGES | INTENTS_MESSAGE_CONTENT;
        String payload = "{\"op\":2,\"d\":{\"token\":" + quote(config.botToken()) + ",\"intents\":" + intents + ",\"properties\":{\"os\":\"linux\",\"browser\":\"tickgrid\",\"device\":\"tickgrid\"}}}";
        socket.sendText(payload, true);
    }

    /**
     * The sequence is stored before the op is handled, so the next heartbeat carries it; a null or
     * missing "s" leaves the previous value in place.
     */
    private void handlePayload(String payload) {
        long seq = extractSequence(payload);
        if (seq >= 0) {
            sequence.set(seq);
        }

        int op = extractOp(payload);
        switch (op) {
            case 10 -> {
                // Op 10 is the Gateway Hello: the heartbeat interval is set up first, then
                // identify goes out on the same socket.
                long heartbeat = extractLong(payload, HEARTBEAT_PATTERN, 45000L);
                startHeartbeats(heartbeat);
                identify();
            }
            case 0 -> handleDispatch(payload);
            // Op 7 closes the socket; its onClose schedules a new connection after 5 s. Ops not
            // listed here, heartbeat ACKs included, are ignored.
            case 7 -> webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "reconnect");
            default -> {
            }
        }
    }

    /**
     * READY only records the bot's user id. Every event other than MESSAGE_CREATE is dropped
     * before the payload is parsed as JSON.
     */
    private void handleDispatch(String payload) {
        String eventType = extractString(payload, "t");
        if (eventType == null) {
            return;
        }
        if ("READY".equals(eventType)) {
            this.botUserId = extractNestedString(payload, "user", "id");
            return;
        }
        if (!"MESSAGE_CREATE".equals(eventType)) {
            return;
        }
        // A reply carries the replied-to message and each mention the mentioned member with his
        // roles, so both are dropped and only the message's own fields are read below.
        JsonObject data = JsonParser.parseString(payload).getAsJsonObject().getAsJsonObject("d");
        data.remove("referenced_message");
        data.remove("mentions");
        String message = new GsonBuilder().disableHtmlEscaping().create().toJson(data);
        // These reads run on the trimmed "d" object, so keys such as "channel_id" or "id" cannot
        // match inside the removed replied-to message or mentions.
        String channelId = extractString(message, "channel_id");
        String authorId = extractNestedString(message, "author", "id");
        String authorName = extractNestedString(message, "author", "username");
        // Missing content becomes "", so the prefix and blank checks below need no null test.
        String content = Objects.requireNonNullElse(extractString(message, "content"), "").trim();

        if (authorId == null || authorId.equals(botUserId)) {
            return;
        }

        // The command channel is checked first and the prefix needs its trailing space. A bare
        // "/link" is not a command and reaches the chat relay only if the same channel is also the
        // chat channel.
        if (!config.commandChannelId().isBlank() && config.commandChannelId().equals(channelId) && content.startsWith("/link ")) {
            handleDiscordLinkCommand(authorId, channelId, content, message);
            return;
        }

        if (!config.chatChannelId().isBlank() && config.chatChannelId().equals(channelId) && !content.isBlank()) {
            // Both name and text are escaped before parsing, so Discord text cannot add
            // MiniMessage tags; a missing username shows as DiscordUser.
            String safeUser = escapeMiniMessage(authorName == null ? "DiscordUser" : authorName);
            String safeMessage = escapeMiniMessage(content);
            Component line = plugin.messages().parse("<dark_purple>[Discord]</dark_purple> <gray>" + safeUser + ":</gray> " + safeMessage);
            // Sending runs on the main thread because this code is on the WebSocket listener
            // thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.getServer().getConsoleSender().sendMessage(line);
                Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(line));
            });
        }
    }

    /**
     * The checks run in order, and each failure answers in the same channel; only a member holding
     * the verified role gets a PIN.
     */
    private void handleDiscordLinkCommand(String discordId, String channelId, String content, String message) {
        // "/link  Steve " yields "Steve" once the prefix is cut and the rest is trimmed.
        String username = content.substring("/link ".length()).trim();
        if (username.isBlank()) {
            sendChannelMessage(channelId, "Usage: /link <minecraft_username>");
            return;
        }
        if (config.verifiedRoleId().isBlank()) {
            sendChannelMessage(channelId, "Verified role is not configured by the server administrator.");
            return;
        }
        // Roles are read from the MESSAGE_CREATE payload, so no extra REST call is made.
        if (!payloadContainsRole(message, config.verifiedRoleId())) {
            sendChannelMessage(channelId, "You do not have the required verified role.");
            return;
        }

        // The name lookup and the database write can block, so they run on the async pool. Any
        // exception, such as the IllegalStateException from upsertLink, is logged and answered
        // with a failure message.
        CompletableFuture.runAsync(() -> {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(username);
            UUID uuid = offlinePlayer.getUniqueId();
            // nextInt(1_000_000) gives 0 to 999999, padded to six digits: 4821 becomes "004821".
            String pin = String.format("%06d", RANDOM.nextInt(1_000_000));
            // A new request for the same player replaces the earlier PIN and resets the verified
            // flag.
            upsertLink(uuid, discordId, pin);
            sendChannelMessage(channelId, "Link PIN for **" + username + "**: `" + pin + "`. Run `/link " + pin + "` in Minecraft.");
        }, asyncExecutor)
            .exceptionally(ex -> {
                plugin.getLogger().warning("[DiscordBot] Failed to process /link command: " + ex.getMessage());
                sendChannelMessage(channelId, "Failed to create link PIN. Try again later.");
                return null;
            });
    }

    /**
     * The select matches only an unverified row holding this PIN. The update then clears the PIN,
     * so the same PIN cannot verify twice. The result is true only when the update changed a row.
     */
    private boolean verifyPinInternal(UUID playerUuid, String pin) {
        DataSource dataSource = plugin.database().dataSource();
        String verifySql = "SELECT discord_id FROM discord_links WHERE player_uuid = ? AND verification_pin = ? AND is_verified = 0";
        String updateSql = "UPDATE discord_links SET is_verified = 1, verification_pin = NULL WHERE player_uuid = ?";

        try (Connection connection = dataSource.getConnection();
             PreparedStatement verify = connection.prepareStatement(verifySql);
             PreparedStatement update = connection.prepareStatement(updateSql)) {

            verify.setString(1, playerUuid.toString());
            verify.setString(2, pin);
            try (ResultSet rs = verify.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
            }

            update.setString(1, playerUuid.toString());
            return update.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to verify Discord link pin", ex);
        }
    }

    /**
     * One row per player, keyed on player_uuid. Issuing again overwrites the Discord id, PIN and
     * time, and sets is_verified back to 0.
     */
    private void upsertLink(UUID playerUuid, String discordId, String pin) {
        DataSource dataSource = plugin.database().dataSource();
        String sql = "INSERT INTO discord_links(player_uuid, discord_id, verification_pin, is_verified, generated_at) " +
            "VALUES (?, ?, ?, 0, ?) " +
            "ON CONFLICT(player_uuid) DO UPDATE SET discord_id = excluded.discord_id, verification_pin = excluded.verification_pin, " +
            "is_verified = 0, generated_at = excluded.generated_at";
        // Stored as epoch milliseconds.
        long generatedAt = System.currentTimeMillis();

        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setString(2, discordId);
            statement.setString(3, pin);
            statement.setLong(4, generatedAt);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to upsert Discord link", ex);
        }
    }

    /**
     * Fire-and-forget: the response body is discarded and the status code is not read; only
     * failures of the exchange itself are logged. A blank channel or token sends nothing.
     */
    private void sendChannelMessage(String channelId, String message) {
        if (channelId == null || channelId.isBlank() || config.botToken().isBlank()) {
            return;
        }
        // No mention in a message pings anyone.
        String payload = "{\"content\":" + quote(message) + ",\"allowed_mentions\":{\"parse\":[]}}";
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(config.restUrl() + "/channels/" + channelId + "/messages"))
            .timeout(Duration.ofSeconds(10))
            .header("Authorization", "Bot " + config.botToken())
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
            .build();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .exceptionally(ex -> {
                plugin.getLogger().warning("[DiscordBot] REST send failed: " + ex.getMessage());
                return null;
            });
    }

    // Looks for the role id inside the first "roles" array of the payload, the author's once the
    // mentions are dropped.
    private boolean payloadContainsRole(String payload, String roleId) {
        // Role ids are matched with their quotes, so role "12" does not match an entry "123".
        String marker = "\"roles\"";
        int markerIndex = payload.indexOf(marker);
        if (markerIndex < 0) {
            return false;
        }
        // When no '[' follows, start is -1 and the check below rejects it.
        int start = payload.indexOf('[', markerIndex);
        int end = payload.indexOf(']', start);
        if (start < 0 || end < 0 || end <= start) {
            return false;
        }
        String rolesSegment = payload.substring(start + 1, end);
        return rolesSegment.contains("\"" + roleId + "\"");
    }

    /**
     * A payload without op gives -1, which takes the default branch in handlePayload.
     */
    private int extractOp(String payload) {
        return (int) extractLong(payload, OP_PATTERN, -1L);
    }

    private long extractSequence(String payload) {
        Matcher matcher = SEQ_PATTERN.matcher(payload);
        if (!matcher.find()) {
            return -1L;
        }
        String raw = matcher.group(1);
        if ("null".equals(raw)) {
            return -1L;
        }
        return Long.parseLong(raw);
    }

    /**
     * The fallback covers both a missing match and digits too long to fit in a long.
     */
    private long extractLong(String payload, Pattern pattern, long fallback) {
        Matcher matcher = pattern.matcher(payload);
        if (!matcher.find()) {
            return fallback;
        }
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * The value is captured up to the next double-quote character that is not escaped.
     */
    private String extractString(String payload, String key) {
        // The key is quoted into the pattern, so characters in it match literally; the pattern is
        // compiled on every call.
        Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*\\\"((?:[^\\\"\\\\]|\\\\.)*)\\\"");
        Matcher matcher = pattern.matcher(payload);
        return matcher.find() ? unescapeJson(matcher.group(1)) : null;
    }

    // Finds the first string value of the child key after the parent object starts.
    private String extractNestedString(String payload, String parent, String child) {
        // The lazy .*? with DOTALL takes the first child key after the parent's opening brace,
        // even inside a nested object: "author":{"id":"5"} gives "5".
        Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(parent) + "\\\"\\s*:\\s*\\{.*?\\\"" + Pattern.quote(child) + "\\\"\\s*:\\s*\\\"((?:[^\\\"\\\\]|\\\\.)*)\\\"", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(payload);
        return matcher.find() ? unescapeJson(matcher.group(1)) : null;
    }

    private String unescapeJson(String raw) {
        // One pass, so an escaped backslash is never read again as the start of another escape.
        return Pattern.compile("\\\\([\\\\\"nrt])").matcher(raw).replaceAll(escape -> switch (escape.group(1)) {
            case "n" -> "\n";
            case "r" -> "\r";
            case "t" -> "\t";
            // quoteReplacement is needed because replaceAll treats backslash and dollar in a
            // replacement as special, so a bare "\\" would fail.
            default -> Matcher.quoteReplacement(escape.group(1));
        });
    }

    /**
     * A null value is written as the empty JSON string "".
     */
    private String quote(String value) {
        return "\"" + escapeJson(Objects.requireNonNullElse(value, "")) + "\"";
    }

    /**
     * Only the quote, the backslash and three control characters are escaped; every other
     * character is copied unchanged.
     */
    private String escapeJson(String value) {
        StringBuilder builder = new StringBuilder(value.length() + 16);
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * A backslash goes before each character Discord reads as formatting, so "*a*" becomes "\*a\*".
     */
    private String escapeMarkdown(String value) {
        // $0 is the whole match, so each listed character gets one backslash in front of it.
        return value.replaceAll("[\\\\*_~`|>#\\-\\[\\]<]", "\\\\$0");
    }

    /**
     * Backslashes are doubled before "<" is escaped, so the backslash added for "<" is not doubled
     * again: "<red>" becomes "\<red>". Null or blank input gives "".
     */
    private String escapeMiniMessage(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("<", "\\<");
    }

    /**
     * One listener per connection. It asks for one message at a time, so onText calls arrive one
     * after another and the fragment buffer needs no locking.
     */
    private final class GatewayListener implements WebSocket.Listener {
        private final StringBuilder currentMessage = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            WebSocket.Listener.super.onOpen(webSocket);
            plugin.getLogger().info("[DiscordBot] Connected to Discord Gateway.");
            // Stored before request(1), so the field is set by the time the Hello is handled and
            // identify can send.
            DiscordBotService.this.webSocket = webSocket;
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            currentMessage.append(data);
            if (last) {
                String payload = currentMessage.toString();
                currentMessage.setLength(0);
                try {
                    handlePayload(payload);
                } catch (Throwable throwable) {
                    plugin.getLogger().warning("[DiscordBot] Gateway payload handling failed: " + throwable.getMessage());
                }
            }
            // Without this request the WebSocket would deliver nothing more, after partial
            // fragments as well as after whole messages.
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            plugin.getLogger().warning("[DiscordBot] Gateway closed: " + statusCode + " " + reason);
            // Clearing the field stops heartbeat ticks from sending on the closed socket until
            // onOpen sets a new one.
            DiscordBotService.this.webSocket = null;
            DiscordBotService.this.scheduleReconnect();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            plugin.getLogger().warning("[DiscordBot] Gateway error: " + error.getMessage());
            DiscordBotService.this.webSocket = null;
            // A reconnect is scheduled here too, since onClose is not called after an error.
            DiscordBotService.this.scheduleReconnect();
        }
    }
}
