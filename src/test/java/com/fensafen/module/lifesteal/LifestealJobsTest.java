/*
 * Checks how max health moves, one heart being 2.0. Crafted hearts raise it up to a cap of 40.0,
 * and joining pulls an out-of-range value back between 2.0 and 40.0. Kills published on the
 * plugin's kill-attribution bus give the killer a heart and take one from the victim. The kill
 * helper notes the output size before publishing and returns only the lines printed afterwards.
 */
package com.fensafen.module.lifesteal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;

import java.io.File;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifestealJobsTest {
    @TempDir
    File root;

    @Test
    void craftedHeartRaisesMaxHealthUpToTheCap() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "craft Alice fensafen:heart", "hold Alice HEART_OF_THE_SEA");
            assertEquals(List.of("[Alice] actionbar: You gained a heart."), server.run("use Alice"));
            // One heart adds 2.0, so the default 20.0 becomes 22.0.
            assertEquals(List.of("[console] Alice MAX_HEALTH: 22.0"), server.run("attribute Alice MAX_HEALTH"));
            // From 39 the first heart is clamped: 39 + 2 = 41 gives 40.0, and the second heart
            // stays in the inventory for the refusal below.
            server.run("attribute Alice MAX_HEALTH 39", "craft Alice fensafen:heart", "craft Alice fensafen:heart");
            server.run("use Alice");
            assertEquals(List.of("[console] Alice MAX_HEALTH: 40.0"), server.run("attribute Alice MAX_HEALTH"));
            assertTrue(server.run("use Alice").contains("[Alice] actionbar: You are at the max health cap; the Heart was not used."));
            Player alice = server.server().getPlayerExact("Alice");
            // The refused heart is not used up, so it is still in the main hand.
            assertEquals(Material.HEART_OF_THE_SEA, alice.getInventory().getItemInMainHand().getType());
        }
    }

    @Test
    void joinSetsOutOfRangeMaxHealthRight() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // 60 is above the cap and is lowered to 40.0 on the next join; the 0.5 set below is
            // under the floor and is raised to 2.0.
            server.run("join Alice", "attribute Alice MAX_HEALTH 60", "quit Alice", "join Alice");
            assertEquals(List.of("[console] Alice MAX_HEALTH: 40.0"), server.run("attribute Alice MAX_HEALTH"));
            server.run("attribute Alice MAX_HEALTH 0.5", "quit Alice", "join Alice");
            assertEquals(List.of("[console] Alice MAX_HEALTH: 2.0"), server.run("attribute Alice MAX_HEALTH"));
        }
    }

    /** Kills published on the bus: the killer stops at the cap, the victim at one heart. */
    @Test
    void killsKeepTheCapAndTheFloor() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "join Bob", "attribute Alice MAX_HEALTH 39", "attribute Bob MAX_HEALTH 3");
            // Alice goes from 39 to 40 (capped); Bob goes from 3 toward 1 but is held at the floor
            // of 2.0.
            kill(server, "Alice", "Bob");
            assertEquals(List.of("[console] Alice MAX_HEALTH: 40.0"), server.run("attribute Alice MAX_HEALTH"));
            assertEquals(List.of("[console] Bob MAX_HEALTH: 2.0"), server.run("attribute Bob MAX_HEALTH"));

            // The second kill finds Alice at the cap and Bob already at one heart, so Bob is
            // eliminated: his max health stays 2.0 and he is put into spectator mode.
            List<String> capped = kill(server, "Alice", "Bob");
            assertTrue(capped.contains("[Alice] actionbar: You are at the max health cap."), capped.toString());
            assertTrue(capped.contains("[broadcast] Bob lost their last heart to Alice and is eliminated."));
            assertEquals(List.of("[console] Bob MAX_HEALTH: 2.0"), server.run("attribute Bob MAX_HEALTH"));
            assertEquals(GameMode.SPECTATOR, server.server().getPlayerExact("Bob").getGameMode());
        }
    }

    private static List<String> kill(StandIn server, String killer, String victim) throws Exception {
        // The output index before the kill, so that only the lines the kill produces are returned.
        int from = server.server().output().size();
        FensaFenPlugin plugin = (FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen");
        // The kill is published on the main thread through callSync before the output is read.
        server.server().callSync(() -> {
            plugin.killAttributionBus().publishAttributedKill(server.server().getPlayerExact(killer),
                    server.server().getPlayerExact(victim));
            return null;
        });
        List<String> all = server.server().output();
        return all.subList(from, all.size());
    }
}
