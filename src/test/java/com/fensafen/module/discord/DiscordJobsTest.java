/*
 * Checks the Discord relay against a DiscordStandIn that serves the webhook, gateway and REST URLs
 * written into the config. Before building the StandIn server, start writes the config with the
 * bot on or off and a chosen combat webhook, then waits for the gateway identify if the bot is on.
 * Output lines starting with "[discord]" show what reached the server. The tests cover alerts sent
 * to separate webhooks and replay uploads, chat bridged both ways, and the /link PIN flow with its
 * verified role, wrong-PIN limit and five-minute expiry. Whitelisting is read by Alice's offline
 * UUID.
 */
package com.fensafen.module.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.craftbukkit.DiscordStandIn;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordJobsTest {
    /**
     * Captures the six-digit PIN from the message the bot posts, where the asterisks around the
     * name are escaped for the regex.
     */
    private static final Pattern PIN = Pattern.compile("Link PIN for \\*\\*Alice\\*\\*: `(\\d{6})`");

    @TempDir
    File root;
    private DiscordStandIn discord;

    @BeforeEach
    void startDiscord() throws Exception {
        // A new DiscordStandIn is started for each test, so start can use its port in every URL.
        discord = StandIn.discord();
    }

    @AfterEach
    void stopDiscord() {
        discord.close();
    }

    /** Starts the plug-in with its Discord settings on the stand-in. */
    private StandIn start(boolean bot, String combatWebhook) throws Exception {
        String base = "http://127.0.0.1:" + discord.port();
        File folder = new File(root, "plugins/FensaFen");
        folder.mkdirs();
        Files.writeString(new File(folder, "config.yml").toPath(), String.join("\n",
                "discord-webhooks:",
                "  auth-alerts: '" + base + "/api/webhooks/auth/t'",
                "  combat-logs: '" + combatWebhook.replace("BASE", base) + "'",
                "  performance-alerts: '" + base + "/api/webhooks/performance/t'",
                "discord-bot:",
                "  enabled: " + bot,
                "  token: 'bot-token'",
                "  gateway-url: 'ws://127.0.0.1:" + discord.port() + "/gateway?v=10&encoding=json'",
                "  rest-url: '" + base + "/api/v10'",
                "  chat-channel-id: '100'",
                "  command-channel-id: '200'",
                "  verified-role-id: '300'", ""));
        StandIn server = new StandIn(root);
        // When the bot is enabled, waiting for the identify line ensures the gateway is connected
        // before the test sends Discord messages.
        if (bot) {
            server.await("[discord] gateway identify");
        }
        return server;
    }

    private static FensaFenPlugin plugin(StandIn server) {
        return (FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen");
    }

    private static DiscordRelayService relay(StandIn server) {
        return plugin(server).moduleManager().module("discord-relay", DiscordRelayModule.class).orElseThrow().relayService();
    }

    /** A verified member asks for Alice's PIN in the command channel; Alice joins. */
    private static String requestPin(StandIn server) throws Exception {
        // Bob is given role 300, the configured verified role, and asks for Alice's PIN in channel
        // 200, the command channel, where the bot posts the PIN.
        server.run("discord-role Bob 300", "discord 200 Bob /link Alice", "join Alice");
        Matcher pin = PIN.matcher(server.await("[discord] channel 200: Link PIN"));
        assertTrue(pin.find());
        return pin.group(1);
    }

    private static boolean aliceWhitelisted(StandIn server) {
        // The whitelist is checked by the offline UUID, because the server here runs players under
        // offline UUIDs.
        return server.server().isWhitelisted(Server.offlineUuid("Alice"));
    }

    @Test
    void eachAlertReachesItsOwnWebhookAndTheReplayIsUploaded() throws Exception {
        try (StandIn server = start(false, "BASE/api/webhooks/combat/t")) {
            DiscordRelayService relay = relay(server);
            relay.relayAuthAlert("Auth", "a");
            server.await("[discord] webhook auth: Auth | a");
            relay.relayCombatAlert("Combat", "c");
            server.await("[discord] webhook combat: Combat | c");
            relay.relayPerformanceAlert("Performance", "p");
            server.await("[discord] webhook performance: Performance | p");
            // The upload is checked by file name and size, 3000 bytes, on the combat webhook.
            relay.uploadCombatReplay("combat_Alice_1.mcpr", new byte[3000], "Replay", "r");
            server.await("[discord] webhook combat: Replay | r | file combat_Alice_1.mcpr (3000 bytes)");
        }
    }

    @Test
    void blankWebhookSendsNothing() throws Exception {
        try (StandIn server = start(false, "")) {
            DiscordRelayService relay = relay(server);
            // With a blank combat webhook, neither the combat alert nor the upload may send
            // anything.
            relay.relayCombatAlert("Combat", "c");
            relay.uploadCombatReplay("x.mcpr", new byte[10], "Replay", "r");
            // The auth alert sent afterwards marks that the relay has processed its queue, and the
            // 300 ms sleep gives any stray combat line time to appear before the check.
            relay.relayAuthAlert("Auth", "a");
            server.await("[discord] webhook auth: Auth | a");
            Thread.sleep(300);
            assertFalse(server.server().output().stream().anyMatch(line -> line.startsWith("[discord] webhook combat")));
        }
    }

    @Test
    void botKeepsItsHeartbeatAndBridgesChatBothWays() throws Exception {
        try (StandIn server = start(true, "")) {
            // Two heartbeats in a row show that the bot keeps sending them on a timer, not only
            // once at connect.
            server.await("[discord] gateway heartbeat");
            server.await("[discord] gateway heartbeat");
            server.run("join Alice");
            // A quote in the Discord message must not cut the text short.
            server.run("discord 100 Bob say \"hi\" to all");
            server.await("[Alice] [Discord] Bob: say \"hi\" to all");
            // A reply is relayed as its own author's text, not the replied-to message's.
            server.run("discord-reply 100 Eve hi back");
            server.await("[Alice] [Discord] Eve: hi back");

            plugin(server).getServer().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onChat(AsyncChatEvent event) {
                    // Cancels any chat containing "secret", so the relay must respect cancelled
                    // chat events.
                    event.setCancelled(Server.plain(event.message()).contains("secret"));
                }
            }, plugin(server));
            server.run("chat Alice a secret", "chat Alice hello discord");
            // Waiting for the second message before the later check ensures the cancelled one had
            // its chance to be relayed first.
            server.await("[discord] channel 100: **Alice**: hello discord");
            // In-game text neither pings the channel nor formats.
            server.run("chat Alice @everyone *look*");
            // The printed line shows the asterisks escaped with a backslash, so Discord shows them
            // as plain text.
            assertEquals("[discord] channel 100: **Alice**: @everyone \\*look\\*", server.await("[discord] channel 100: **Alice**: @everyone"));
            Thread.sleep(300);
            assertFalse(server.server().output().stream().anyMatch(line -> line.contains("**Alice**: a secret")));
        }
    }

    @Test
    void linkPinFromDiscordLinksAndWhitelistsThePlayer() throws Exception {
        try (StandIn server = start(true, "")) {
            // Mentioning a verified member lends his role to nobody.
            server.run("discord-role Bob 300", "discord 200 Eve /link Alice @Bob");
            server.await("[discord] channel 200: You do not have the required verified role.");
            String pin = requestPin(server);
            server.run("as Alice /link " + pin);
            server.await("[Alice] [FensaFen] Your Discord account is linked");
            assertTrue(aliceWhitelisted(server));
        }
    }

    @Test
    void linkSaysDisabledWhileTheBotIsOff() throws Exception {
        try (StandIn server = start(false, "")) {
            server.run("join Alice");
            assertTrue(server.run("as Alice /link 123456").contains("[Alice] [FensaFen] Discord linking is disabled."));
        }
    }

    @Test
    void thirdWrongPinBlocksEvenTheRightOne() throws Exception {
        try (StandIn server = start(true, "")) {
            String pin = requestPin(server);
            // Picks a wrong PIN that is sure to differ from the real one.
            String wrong = pin.equals("000000") ? "111111" : "000000";
            server.run("as Alice /link " + wrong);
            server.await("[Alice] [FensaFen] That PIN is not valid.");
            server.run("as Alice /link " + wrong);
            server.await("[Alice] [FensaFen] That PIN is not valid.");
            server.run("as Alice /link " + wrong);
            server.await("[Alice] [FensaFen] Too many wrong PINs");
            // Once three wrong PINs have been entered, even the correct PIN gets the block
            // message, with its 15-minute wait, and Alice is not whitelisted.
            server.run("as Alice /link " + pin);
            assertEquals("[Alice] [FensaFen] Too many wrong PINs. Try again in 15 minutes.",
                    server.await("[Alice] [FensaFen] Too many wrong PINs"));
            assertFalse(aliceWhitelisted(server));
        }
    }

    @Test
    void aBurstOfPinsCannotOutrunTheLimit() throws Exception {
        try (StandIn server = start(true, "")) {
            String pin = requestPin(server);
            String wrong = pin.equals("000000") ? "111111" : "000000";
            // All four commands run in one tick, before any check has come back.
            server.server().callSync(() -> server.run("as Alice /link " + wrong, "as Alice /link " + wrong,
                    "as Alice /link " + wrong, "as Alice /link " + pin));
            // Two block messages are expected: one for the third wrong PIN and one for the correct
            // PIN that follows it.
            server.await("[Alice] [FensaFen] Too many wrong PINs");
            server.await("[Alice] [FensaFen] Too many wrong PINs");
            assertFalse(aliceWhitelisted(server));
        }
    }

    @Test
    void pinOlderThanFiveMinutesIsRefused() throws Exception {
        try (StandIn server = start(true, "")) {
            String pin = requestPin(server);
            try (Connection connection = plugin(server).database().dataSource().getConnection();
                 PreparedStatement age = connection.prepareStatement("UPDATE discord_links SET generated_at = ?")) {
                // Sets the generated_at of every row to 5 minutes and 1 second ago, just past the
                // five-minute lifetime.
                age.setLong(1, System.currentTimeMillis() - 5 * 60_000L - 1000);
                age.executeUpdate();
            }
            server.run("as Alice /link " + pin);
            server.await("[Alice] [FensaFen] That PIN has expired.");
            assertFalse(aliceWhitelisted(server));
        }
    }
}
