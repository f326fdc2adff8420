/*
 * Drives the client bridge through console lines on a fresh server per test: players send JSON on
 * the fensafen:data channel. The tests check the replies sent back, the combat display, the
 * welcome and team-logo handling, and how unknown or oversized prefs are treated.
 */
package com.fensafen.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientBridgeTest {
    /**
     * Console line that delivers a JSON body from the named player on the fensafen:data channel;
     * the first %s is the player, the second the body.
     */
    private static final String SEND = "payload %s fensafen:data %s";

    /**
     * Not static, so each test gets its own folder and its own server from its try block.
     */
    @TempDir
    File root;

    private static String send(String name, String json) {
        return String.format(SEND, name, json);
    }

    private static String logo(String image) {
        return send("Alice", "{\"type\":\"team-logo-image\",\"image\":\"" + image + "\"}");
    }

    @Test
    void prefsChangeTheCombatDisplayAndUpdatesReachOnlyListeners() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "join Bob", "hold Bob DIAMOND_SWORD",
                    send("Alice", "{\"type\":\"prefs\",\"combat\":\"hotbar_text\"}"));
            // After her prefs Alice is answered with a team-logos payload, empty here since no
            // team exists yet.
            server.await("[Alice] payload fensafen:data {\"type\":\"team-logos\",\"teams\":{},\"members\":{}}");
            server.run("hit Bob Alice 1");
            // Bob sent no prefs and gets the boss bar; Alice chose hotbar_text, so she gets a
            // combat payload with 10000 of 10000 ms left and no boss bar.
            server.await("[Bob] bossbar: Combat - 10s");
            server.await("[Alice] payload fensafen:data {\"type\":\"combat\",\"remainingMs\":10000,\"totalMs\":10000}");
            assertTrue(server.server().getPlayerExact("Alice").activeBossBars().isEmpty());
            server.run("as Bob /waypoint set camp");
            server.await("[Bob] [FensaFen] Waypoint camp set.");
            // Bob's client has not listened so far; Alice comes back in combat and Bob's now does.
            assertFalse(server.server().output().stream().anyMatch(line -> line.startsWith("[Bob] payload")));
            // Bare prefs with no fields are enough for Bob to start receiving payloads; the
            // opponent payload carries Alice's name and position after her rejoin.
            server.run(send("Bob", "{\"type\":\"prefs\"}"), "quit Alice", "join Alice");
            server.await("[Bob] payload fensafen:data {\"type\":\"opponent\",\"name\":\"Alice\",\"x\":0,\"y\":64,\"z\":0}");
            server.run("as Bob /waypoint set base");
            // Only the start of the line is matched: the list must open with the earlier camp
            // waypoint in the overworld.
            server.await(line -> line.startsWith("[Bob] payload fensafen:data {\"type\":\"waypoints\",\"list\":[{\"name\":\"camp\","
                    + "\"dimension\":\"minecraft:overworld\""), 5000);
        }
    }

    @Test
    void welcomeFollowsThePrefs() throws Exception {
        try (StandIn server = new StandIn(root, true)) {
            // Alice hides the welcome and only the registered line is expected; Bob's upper-case
            // "CHAT" is taken as chat, and neither may show a title.
            server.run("join Alice", send("Alice", "{\"type\":\"prefs\",\"welcome\":\"hidden\"}"), "as Alice /register pw pw");
            server.await("[Alice] [FensaFen] Registered and logged in.");
            server.run("join Bob", send("Bob", "{\"type\":\"prefs\",\"welcome\":\"CHAT\"}"), "as Bob /register pw pw");
            server.await("[Bob] [FensaFen] Welcome, Bob! You are logged in.");
            assertFalse(server.server().output().stream().anyMatch(line -> line.contains("title: Welcome")));
        }
    }

    @Test
    void leaderSetsTheLogoImageWithinTheLimits() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "as Alice /team create Red");
            server.await("[Alice] Team Red created");
            int from = server.server().output().size();
            // Four bad payloads go out before Alice has sent prefs: a 24,001-character image, text
            // that is not base64, broken JSON and an unknown type. None of them may print a logo
            // line or a warning.
            server.run(logo("A".repeat(24_001)), logo("not base64!"), send("Alice", "{not json"),
                    send("Alice", "{\"type\":\"x\"}"), "tick 20");
            List<String> dropped = server.server().output().subList(from, server.server().output().size());
            assertTrue(dropped.stream().noneMatch(line -> line.contains("logo") || line.contains("WARN")), dropped.toString());
            // After prefs an image of exactly 24,000 characters is accepted and a team-logos
            // payload with Red's image follows; an empty image then clears the logo.
            server.run(send("Alice", "{\"type\":\"prefs\"}"), logo("A".repeat(24_000)));
            server.await("[Alice] [FensaFen] Team logo image set.");
            server.await("[Alice] payload fensafen:data {\"type\":\"team-logos\",\"teams\":{\"Red\":\"AAAA");
            server.run(logo(""));
            server.await("[Alice] [FensaFen] Team logo image cleared.");
        }
    }

    @Test
    void unknownOrOversizedPrefsFallBack() throws Exception {
        try (StandIn server = new StandIn(root)) {
            ClientBridgeService bridge = ((FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen")).clientBridge();
            server.run("join Alice", "join Bob",
                    send("Alice", "{\"type\":\"prefs\",\"combat\":\"sideways\",\"welcome\":\"chat\"}"),
                    send("Bob", "{\"type\":\"prefs\",\"combat\":\"hidden\",\"pad\":\"" + "A".repeat(32_800) + "\"}"));
            Player alice = server.server().getPlayerExact("Alice");
            // The unknown combat value sideways falls back to BOSSBAR while the valid welcome
            // value is kept.
            assertEquals(new ClientBridgeService.ClientPrefs(ClientBridgeService.CombatDisplay.BOSSBAR,
                    ClientBridgeService.WelcomeDisplay.CHAT), bridge.prefs(alice));
            // Bob's prefs, padded with 32,800 characters, do not mark him as having the client
            // mod, and Alice stops counting once she quits.
            assertFalse(bridge.hasClientMod(server.server().getPlayerExact("Bob")));
            server.run("quit Alice");
            assertFalse(bridge.hasClientMod(alice));
        }
    }
}
