// Stand-in for a player's client (not the real game client). It logs in with the
// hello packet and, when the server asks for encryption, does the client's part: a secret key and
// the verify token encrypted with the server's public key, and the join call to the session service.
package org.bukkit.craftbukkit;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.minecraft.network.protocol.login.ClientboundHelloPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundKeyPacket;
import net.minecraft.server.MinecraftServer;

import org.bukkit.Server;

final class StandInClient extends ChannelInboundHandlerAdapter {
    private final Server server;
    private final String name;
    /** Sends a wrong verify token, as a tampering client would. */
    private final boolean tamper;
    /** True once logged in, false when the connection closed first. */
    private final CompletableFuture<Boolean> loggedIn = new CompletableFuture<>();

    private StandInClient(Server server, String name, boolean tamper) {
        this.server = server;
        this.name = name;
        this.tamper = tamper;
    }

    /** Logs in and waits until the login ends; the player's channel, or null when it closed. */
    static Channel login(Server server, String name, String ip, boolean tamper) throws Exception {
        StandInClient client = new StandInClient(server, name, tamper);
        Channel channel = MinecraftServer.getServer().getConnection().connect(ip, client).sync().channel();
        channel.writeAndFlush(new ServerboundHelloPacket(name, Server.offlineUuid(name)));
        if (!client.loggedIn.get(30, TimeUnit.SECONDS)) {
            server.print("[" + name + "] lost connection");
            return null;
        }
        return channel;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof ClientboundHelloPacket hello) {
            CompletableFuture.runAsync(() -> answer(ctx, hello));
        } else if (msg instanceof ClientboundLoginFinishedPacket) {
            loggedIn.complete(true);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        loggedIn.complete(false);
    }

    private void answer(ChannelHandlerContext ctx, ClientboundHelloPacket hello) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey secret = generator.generateKey();
            PublicKey publicKey = hello.getPublicKey();
            byte[] token = hello.getChallenge().clone();
            if (tamper) {
                token[0] ^= 1;
            }
            if (hello.shouldAuthenticate()) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(hello.getServerId().getBytes(StandardCharsets.ISO_8859_1));
                sha1.update(secret.getEncoded());
                sha1.update(publicKey.getEncoded());
                String body = "{\"accessToken\":\"stand-in\",\"selectedProfile\":\""
                        + AccountServices.uuidOf(name).toString().replace("-", "") + "\",\"serverId\":\""
                        + new BigInteger(sha1.digest()).toString(16) + "\"}";
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AccountServices.current().sessionUrl() + "/session/minecraft/join"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
            }
            ctx.writeAndFlush(new ServerboundKeyPacket(secret, publicKey, token));
        } catch (Exception ex) {
            server.print("[" + name + "] client failed: " + ex);
            ctx.close();
        }
    }
}
