/*
 * Drives the auth module end to end through StandIn command scripts and waits on the printed
 * output lines. The scenarios cover register and login, reuse of a saved session, and the masked
 * state that changes a new player's height and blindness until login. They also cover the per-IP
 * account limit with a login timeout kick, the premium handshake and the movement check. Config
 * files are written into plugins/FensaFen before each StandIn is built, so the plugin reads them
 * on start. Webhook alerts go to a DiscordStandIn port.
 */
package com.fensafen.module.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;
import com.fensafen.database.dao.AuthDao;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.craftbukkit.AccountServices;
import org.bukkit.craftbukkit.DiscordStandIn;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthJobsTest {
    @TempDir
    File root;

    @Test
    void registerSessionLoginAndMaskedQuit() throws Exception {
        try (StandIn server = new StandIn(root, true)) {
            server.run("join Alice");
            server.await("[Alice] [FensaFen] Please register");
            Player alice = server.server().getPlayerExact("Alice");
            assertTrue(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
            // While masked the player is held at Y 80 with blindness, and after login both are
            // undone and the player is back at Y 64.
            assertEquals(80.0, alice.getLocation().getY());
            server.run("as Alice /register a b");
            server.await("[Alice] [FensaFen] The passwords do not match.");
            server.run("as Alice /register pw pw");
            server.await("[Alice] [FensaFen] Registered and logged in.");
            assertFalse(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
            assertEquals(64.0, alice.getLocation().getY());
            alice.getInventory().addItem(new ItemStack(Material.DIAMOND));
            // Two ticks pass before the quit, and the rejoin right after finds the session saved
            // by the registration, so no password is asked.
            server.run("tick 2", "quit Alice", "join Alice");
            server.await("[Alice] [FensaFen] Welcome back");
            // Past the session time the next join asks for the password.
            server.run("tick 2", "quit Alice");
            FensaFenPlugin plugin = (FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen");
            // Rewrites the session so that it expired one millisecond ago, which makes the next
            // join ask for the password again.
            plugin.database().authDao().upsertSession("Alice", "127.0.0.1", System.currentTimeMillis() - 1);
            server.run("join Alice");
            server.await("[Alice] [FensaFen] Please log in");
            // Quitting while masked keeps the real inventory for the next join.
            server.run("quit Alice", "join Alice");
            server.await("[Alice] [FensaFen] Please log in");
            // The player object is fetched again because the rejoin created a new one, and the
            // next asserts must read the current player.
            alice = server.server().getPlayerExact("Alice");
            server.run("as Alice /login wrong");
            server.await("[Alice] [FensaFen] Wrong password.");
            server.run("as Alice /login pw");
            server.await("[Alice] [FensaFen] Logged in.");
            assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
            assertEquals(64.0, alice.getLocation().getY());
        }
    }

    @Test
    void thirdAccountFromOneIpAndTimeoutKick() throws Exception {
        File config = new File(root, "plugins/FensaFen/config.yml");
        config.getParentFile().mkdirs();
        // The config is written before the StandIn starts, so the plugin reads a 2-second kick
        // timeout on load.
        Files.writeString(config.toPath(), "auth:\n  kick-timeout-seconds: 2\n");
        try (StandIn server = new StandIn(root, true)) {
            AuthDao dao = ((FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen")).database().authDao();
            dao.createAccount("Bob", "hash", "127.0.0.1");
            dao.createAccount("Carol", "hash", "127.0.0.1");
            server.run("join Dave", "as Dave /register pw pw");
            server.await("[Dave] [FensaFen] Too many accounts");
            // Dave never logs in, so the 2-second timeout kicks him, and the 5000 ms wait leaves
            // room for that.
            server.await(line -> line.equals("[Dave] kicked: [FensaFen] You took too long to log in."), 5000);
        }
    }

    /** Auth alerts go to the Discord stand-in's webhook. */
    private StandIn startWithDiscord(DiscordStandIn discord) throws Exception {
        File config = new File(root, "plugins/FensaFen/config.yml");
        config.getParentFile().mkdirs();
        // Points the auth-alerts webhook at the DiscordStandIn's local port, so each alert shows
        // up as a "[discord] webhook auth" output line.
        Files.writeString(config.toPath(), "discord-webhooks:\n  auth-alerts: 'http://127.0.0.1:" + discord.port() + "/api/webhooks/auth/t'\n");
        return new StandIn(root, true);
    }

    @Test
    void premiumHandshakeLetsInAndTamperingCloses() throws Exception {
        try (DiscordStandIn discord = StandIn.discord();
             StandIn server = startWithDiscord(discord)) {
            // Notch has an account on the account services, so he joins with the UUID those
            // services give him and is welcomed without a password prompt.
            server.run("account Notch", "join Notch");
            assertEquals(AccountServices.uuidOf("Notch"), server.server().getPlayerExact("Notch").getUniqueId());
            server.await("[Notch] title: Welcome");
            // Jeb has no such account, so he takes the password path and is asked to register.
            server.run("join Jeb");
            server.await("[Jeb] [FensaFen] Please register");
            // A join marked tamper drops the connection, and no player is left on the server
            // besides the alert sent to the webhook.
            assertTrue(server.run("account Eve", "join Eve 127.0.0.1 tamper").contains("[Eve] lost connection"));
            assertNull(server.server().getPlayerExact("Eve"));
            server.await("[discord] webhook auth: Premium handshake tampering");
        }
    }

    @Test
    void movePacketPastTheLimitIsSetBack() throws Exception {
        try (DiscordStandIn discord = StandIn.discord();
             StandIn server = startWithDiscord(discord)) {
            // A small step to Z 1.2 is accepted as it is.
            server.run("account Notch", "join Notch", "movepacket Notch 0.5 64 1.2");
            Player notch = server.server().getPlayerExact("Notch");
            assertEquals(1.2, notch.getLocation().getZ());
            // A jump to X 20 is past the movement limit, so the position is set back to the
            // earlier X 0.5 and an alert is posted.
            server.run("movepacket Notch 20 64 1.2");
            assertEquals(0.5, notch.getLocation().getX());
            server.await("[discord] webhook auth: Packet anti-cheat flag | Notch triggered: Movement violation");
        }
    }
}
