/*
 * Runs combat tagging against a StandIn server whose config shortens the timers to seconds, with
 * combat alerts sent to a new DiscordStandIn for each test. The startTagged method writes the
 * config, starts the server and opens the fight, and each test then drives hits, quits, rejoins
 * and deaths. Results are checked through boss bar names, chat and broadcast lines, and item
 * counts. Webhook lines arrive on their own thread, so seen polls the whole output for them
 * instead of waiting for them in order.
 */
package com.fensafen.module.combatlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.craftbukkit.DiscordStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tags last 2 s, a hit adds 1 s up to 3 s, and a player who quits in combat has 1 s to return. */
class CombatLogJobsTest {
    @TempDir
    File root;
    private DiscordStandIn discord;

    @BeforeEach
    void startDiscord() throws Exception {
        // A new DiscordStandIn is started for each test, so startTagged can put its port into the
        // config.
        discord = StandIn.discord();
    }

    @AfterEach
    void stopDiscord() {
        discord.close();
    }

    /** Alice holds a sword and has hit Bob once. */
    private StandIn startTagged() throws Exception {
        new File(root, "plugins/FensaFen").mkdirs();
        Files.writeString(new File(root, "plugins/FensaFen/config.yml").toPath(), String.join("\n",
                "discord-webhooks:", "  combat-logs: 'http://127.0.0.1:" + discord.port() + "/api/webhooks/combat/t'",
                "combat-log:", "  timer:", "    initial-seconds: 2", "    increment-seconds: 1", "    max-seconds: 3",
                "  penalty:", "    rejoin-seconds: 1", ""));
        StandIn server = new StandIn(root);
        // Bob carries five diamonds, which are the items the penalty later drops and the recover
        // command brings back.
        server.run("join Alice", "join Bob", "hold Alice DIAMOND_SWORD", "hold Bob DIAMOND 5", "hit Alice Bob 1");
        return server;
    }

    private static String bar(StandIn server, String name) {
        // Reads the first active boss bar, so it expects the combat bar to be the only bar the
        // player has.
        return Server.plain(server.server().getPlayerExact(name).activeBossBars().iterator().next().name());
    }

    /** Waits for a line printed at any time, as the Discord stand-in's come in their own order. */
    private static void seen(StandIn server, String text) throws InterruptedException {
        // Polls every 20 ms, up to 250 times, for about 5 s in all.
        for (int i = 0; i < 250 && server.server().output().stream().noneMatch(line -> line.contains(text)); i++) {
            Thread.sleep(20);
        }
        assertTrue(server.server().output().stream().anyMatch(line -> line.contains(text)), text);
    }

    @Test
    void hitsTagBothGrowTheTimerToItsCapAndBlockPearls() throws Exception {
        try (StandIn server = startTagged()) {
            server.await("[Bob] bossbar: Combat - 2s");
            seen(server, "[discord] webhook combat: Combat tag | Alice entered combat (2s).");
            // Bob's timer goes from 2 s to 3 s with the second hit.
            server.run("hit Alice Bob 1");
            assertEquals("Combat - 3s", bar(server, "Bob"));
            // The third hit would make Alice's timer 4 s, but it stays at the 3 s cap.
            server.run("hit Alice Bob 1");
            assertEquals("Combat - 3s", bar(server, "Alice"));
            assertTrue(server.run("hold Bob ENDER_PEARL", "use Bob").contains("[Bob] [FensaFen] You cannot use ENDER_PEARL while in combat."));
            // The 5000 ms wait gives the 3-second tag time to run out, after which the boss bar is
            // removed.
            server.await(line -> line.equals("[Alice] actionbar: You are no longer in combat."), 5000);
            assertTrue(server.server().getPlayerExact("Alice").activeBossBars().isEmpty());
        }
    }

    @Test
    void quittingInCombatPausesTheOpponentThenThePenaltyDropsItemsAndRecoverRestoresThem() throws Exception {
        try (StandIn server = startTagged()) {
            List<String> quit = server.run("quit Bob");
            assertTrue(quit.contains("[Alice] [FensaFen] Bob logged out in combat; your combat timer is paused."), quit.toString());
            // The broadcast text is checked exactly as the plugin prints it.
            assertTrue(quit.contains("[broadcast] Bob logged out in combat and has 1 minute(s) to return."));
            // Once the 1-second rejoin window ends, Bob is slain: his five diamonds drop at his
            // last position and an armor stand is spawned.
            server.await("[Alice] [FensaFen] Bob did not return and was slain.");
            server.await("[world] dropped DIAMOND x5 at 0 64 0");
            server.await("[world] spawned Armor Stand");
            server.await("[broadcast] Bob combat-logged and was slain.");
            seen(server, "[discord] webhook combat: Combat penalty executed");
            server.run("join Bob");
            server.await("[Bob] [FensaFen] You combat-logged: your items were dropped");
            server.await("[Bob] [FensaFen] You combat-logged and were relocated to spawn.");
            // After rejoining, Bob has none of the dropped diamonds left.
            assertEquals(0, server.count("Bob", Material.DIAMOND));
            // The recover command is sent from the console and restores the snapshot taken at the
            // penalty, so Bob has 5 diamonds again.
            server.run("/combatrecover Bob");
            server.await("[console] [FensaFen] Restored the combat-log snapshot of Bob.");
            assertEquals(5, server.count("Bob", Material.DIAMOND));
        }
    }

    @Test
    void rejoiningInTimeIsSafeAndResumesTheFight() throws Exception {
        try (StandIn server = startTagged()) {
            server.run("quit Bob", "join Bob");
            server.await("[Bob] [FensaFen] You reconnected in time; no penalty.");
            server.await("[Bob] actionbar: Combat resumed");
            server.await("[Alice] [FensaFen] Bob is back at 0 64 0.");
            // Waiting 1.5 s, past the 1 s window, shows that the timely rejoin cancelled the
            // penalty.
            server.run("wait 1.5");
            assertTrue(server.server().output().stream().noneMatch(line -> line.contains("was slain")));
        }
    }

    @Test
    void aKillCreditsTheKillerOnceAndATaggedDeathCreditsTheLastAttacker() throws Exception {
        try (StandIn server = startTagged()) {
            // Bob already took 1 damage in startTagged, so these four hits of 5 take him from 19
            // to below zero.
            server.run("hit Alice Bob 5", "hit Alice Bob 5", "hit Alice Bob 5", "hit Alice Bob 5");
            server.await("[broadcast] Bob was slain by Alice");
            assertTrue(server.run("as Alice /stats").contains("[Alice] Kills: 1"));
            // After the kill, Alice has 22 max health and Bob has 18.
            assertEquals(List.of("[console] Alice MAX_HEALTH: 22.0", "[console] Bob MAX_HEALTH: 18.0"),
                    server.run("attribute Alice MAX_HEALTH", "attribute Bob MAX_HEALTH"));
            // Bob dies in lava after being hit, and the kill still goes to Alice as his last
            // attacker, bringing her count to 2.
            server.run("respawn Bob", "hit Alice Bob 1", "die Bob LAVA");
            assertTrue(server.run("as Alice /stats").contains("[Alice] Kills: 2"));
        }
    }
}
