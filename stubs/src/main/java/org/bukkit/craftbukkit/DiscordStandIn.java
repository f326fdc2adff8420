// Stand-in for Discord's services (not the real Discord): webhooks, the REST API and the gateway, on loopback.
package org.bukkit.craftbukkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One loopback HTTP port serves Discord's parts the plug-in calls:
 * <ul>
 * <li>webhooks, POST /api/webhooks/ID/TOKEN (JSON, or multipart with a file): printed as
 * "[discord] webhook ID: title | description [| file NAME (N bytes)]";</li>
 * <li>REST, POST /api/v10/channels/ID/messages: printed as "[discord] channel ID: content", with
 * " (pings everyone)" when an @everyone or @here in it would ping, as allowed_mentions says;</li>
 * <li>the gateway, a WebSocket at /gateway: hello with the heartbeat interval, ready for identify,
 * an ack for each heartbeat, and a message-create for {@link #messageCreate}.</li>
 * </ul>
 */
public final class DiscordStandIn implements AutoCloseable {
    public static final String BOT_ID = "1";
    private static final Pattern CHANNEL_MESSAGES = Pattern.compile(".*/channels/([^/]+)/messages");
    private static volatile DiscordStandIn current;

    private final Consumer<String> printer;
    private final long heartbeatMillis;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final ChannelGroup gateways = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> roles = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> lastMessages = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicLong snowflake = new AtomicLong(1000);
    private final Channel server;

    /** Binds 127.0.0.1 on the port (0 picks a free one) and becomes the console's stand-in. */
    public DiscordStandIn(int port, long heartbeatMillis, Consumer<String> printer) throws InterruptedException {
        this.printer = printer;
        this.heartbeatMillis = heartbeatMillis;
        this.server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(16 * 1024 * 1024),
                                new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder()
                                        .websocketPath("/gateway").checkStartsWith(true).build()),
                                new WebSocketFrameAggregator(1024 * 1024), new Handler());
                    }
                })
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).sync().channel();
        current = this;
        printer.accept("[discord] Discord stand-in on http://127.0.0.1:" + port() + " (gateway ws://127.0.0.1:" + port() + "/gateway)");
    }

    /** The stand-in the console's discord lines go to, or null. */
    public static DiscordStandIn current() {
        return current;
    }

    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** A member's roles, sent with each of his messages. */
    public void giveRole(String userName, String roleId) {
        roles.computeIfAbsent(userName.toLowerCase(), ignored -> ConcurrentHashMap.newKeySet()).add(roleId);
    }

    /**
     * The member posts in the channel (as a reply to its last message if asked): each gateway
     * connection gets a MESSAGE_CREATE. Each "@Name" of a known member mentions him, with his roles.
     * As on Discord, the replied-to message and the mentions come before the message's own fields.
     */
    public void messageCreate(String channelId, String userName, String text, boolean reply) {
        JsonObject author = new JsonObject();
        // Ids come from one counter starting at 1000, so they run 1001, 1002 and so on, unlike
        // Discord's snowflakes, which carry a timestamp.
        author.addProperty("id", userIds.computeIfAbsent(userName.toLowerCase(), ignored -> String.valueOf(snowflake.incrementAndGet())));
        author.addProperty("username", userName);
        JsonObject data = new JsonObject();
        data.addProperty("id", String.valueOf(snowflake.incrementAndGet()));
        data.addProperty("channel_id", channelId);
        if (reply && lastMessages.containsKey(channelId)) {
            JsonObject replied = lastMessages.get(channelId).deepCopy();
            replied.remove("referenced_message");
            data.add("referenced_message", replied);
        }
        JsonArray mentions = new JsonArray();
        // A plain "@Name" counts as a mention here, while on Discord only the "<@id>" form in the
        // content mentions a user.
        Matcher mention = Pattern.compile("@(\\w+)").matcher(text);
        while (mention.find()) {
            String name = mention.group(1).toLowerCase();
            if (userIds.containsKey(name) || roles.containsKey(name)) {
                JsonObject user = new JsonObject();
                user.addProperty("id", userIds.computeIfAbsent(name, ignored -> String.valueOf(snowflake.incrementAndGet())));
                user.addProperty("username", mention.group(1));
                user.add("member", member(name));
                mentions.add(user);
            }
        }
        data.add("mentions", mentions);
        data.add("author", author);
        data.add("member", member(userName.toLowerCase()));
        data.addProperty("content", text);
        lastMessages.put(channelId, data);
        if (gateways.isEmpty()) {
            printer.accept("[discord] no gateway connection for the message");
        }
        // Every gateway connection gets the event whatever intents it identified with, unlike
        // Discord, which sends message events and their content only for the intents granted.
        gateways.writeAndFlush(new TextWebSocketFrame(dispatch("MESSAGE_CREATE", data)));
    }

    private JsonObject member(String userName) {
        JsonArray memberRoles = new JsonArray();
        roles.getOrDefault(userName, Set.of()).forEach(memberRoles::add);
        JsonObject member = new JsonObject();
        member.add("roles", memberRoles);
        return member;
    }

    @Override
    public void close() {
        if (current == this) {
            current = null;
        }
        gateways.close().awaitUninterruptibly();
        server.close().awaitUninterruptibly();
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).awaitUninterruptibly();
    }

    private String dispatch(String type, JsonObject data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", 0);
        payload.addProperty("s", sequence.incrementAndGet());
        payload.addProperty("t", type);
        payload.add("d", data);
        return payload.toString();
    }

    private static String oneLine(JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.getAsString().replace('\n', ' ');
    }

    private final class Handler extends SimpleChannelInboundHandler<Object> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
            if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                gateways.add(ctx.channel());
                printer.accept("[discord] gateway connected");
                ctx.writeAndFlush(new TextWebSocketFrame("{\"op\":10,\"s\":null,\"t\":null,\"d\":{\"heartbeat_interval\":" + heartbeatMillis + "}}"));
            } else {
                super.userEventTriggered(ctx, event);
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof TextWebSocketFrame frame) {
                gateway(ctx, JsonParser.parseString(frame.text()).getAsJsonObject());
            } else if (msg instanceof FullHttpRequest request) {
                http(ctx, request);
            }
        }

        private void gateway(ChannelHandlerContext ctx, JsonObject payload) {
            int op = payload.get("op").getAsInt();
            if (op == 2) {
                // The READY here carries only v, user and session_id, while Discord's also holds
                // fields such as guilds and resume_gateway_url.
                printer.accept("[discord] gateway identify, intents " + payload.getAsJsonObject("d").get("intents"));
                JsonObject user = new JsonObject();
                user.addProperty("id", BOT_ID);
                user.addProperty("username", "FensaFen");
                user.addProperty("bot", true);
                JsonObject data = new JsonObject();
                data.addProperty("v", 10);
                data.add("user", user);
                data.addProperty("session_id", "stand-in");
                ctx.writeAndFlush(new TextWebSocketFrame(dispatch("READY", data)));
            } else if (op == 1) {
                printer.accept("[discord] gateway heartbeat " + payload.get("d"));
                ctx.writeAndFlush(new TextWebSocketFrame("{\"op\":11}"));
            } else {
                printer.accept("[discord] gateway op " + op);
            }
        }

        private void http(ChannelHandlerContext ctx, FullHttpRequest request) {
            String path = new QueryStringDecoder(request.uri()).path();
            Matcher channel = CHANNEL_MESSAGES.matcher(path);
            HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
            String body = "";
            if (request.method() != HttpMethod.POST) {
                status = HttpResponseStatus.METHOD_NOT_ALLOWED;
            } else if (path.startsWith("/api/webhooks/")) {
                // Only the webhook id is used and the token after it is ignored, whereas Discord
                // rejects a request with a wrong webhook token.
                webhook(path.substring("/api/webhooks/".length()).split("/")[0], request);
                status = HttpResponseStatus.NO_CONTENT;
            } else if (channel.matches()) {
                JsonObject message = JsonParser.parseString(request.content().toString(StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject allowed = message.getAsJsonObject("allowed_mentions");
                boolean pings = oneLine(message.get("content")).matches(".*@(everyone|here)\\b.*") && (allowed == null
                        || allowed.has("parse") && allowed.getAsJsonArray("parse").contains(new JsonPrimitive("everyone")));
                printer.accept("[discord] channel " + channel.group(1) + ": " + oneLine(message.get("content")) + (pings ? " (pings everyone)" : ""));
                message.addProperty("id", String.valueOf(snowflake.incrementAndGet()));
                message.addProperty("channel_id", channel.group(1));
                status = HttpResponseStatus.OK;
                // The answer is the posted JSON with an id and channel_id added, not Discord's
                // full message object with author and timestamp.
                body = message.toString();
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }

        /** A JSON body, or multipart: the embed in "payload_json" and the file in another part. */
        private void webhook(String id, FullHttpRequest request) {
            String json = null;
            String file = "";
            if (HttpPostRequestDecoder.isMultipart(request)) {
                HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
                try {
                    for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                        if (data instanceof FileUpload upload) {
                            file = " | file " + upload.getFilename() + " (" + upload.length() + " bytes)";
                        } else if (data instanceof Attribute attribute && "payload_json".equals(attribute.getName())) {
                            json = attribute.getValue();
                        }
                    }
                } catch (java.io.IOException ex) {
                    throw new IllegalStateException(ex);
                } finally {
                    decoder.destroy();
                }
            } else {
                json = request.content().toString(StandardCharsets.UTF_8);
            }
            // Only the first embed is read, and a body without embeds fails here, while Discord
            // also takes webhooks with content alone or with several embeds.
            JsonObject embed = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
            printer.accept("[discord] webhook " + id + ": " + oneLine(embed.get("title")) + " | " + oneLine(embed.get("description")) + file);
        }
    }
}
