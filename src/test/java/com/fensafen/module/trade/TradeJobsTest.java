/*
 * Checks trading between two players. After /trade and /tradeaccept, both players see one window
 * titled with both names. Items go in by clicking raw slots: a click picks up a stack and the next
 * click places it. The tests then verify item counts after completion, after closing, after
 * quitting, and after a click on the other player's side. openAndOffer is the shared setup,
 * leaving Alice offering three diamonds and Bob two gold blocks.
 */
package com.fensafen.module.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Raw slot 81 is the first hotbar slot below the 54-slot trade window; 0 is Alice's, 5 Bob's. */
class TradeJobsTest {
    @TempDir
    File root;

    /**
     * Each player picks up their held stack from raw slot 81 onto the cursor, then drops it into
     * their own side: slot 0 for Alice, slot 5 for Bob. All output lines are returned so callers
     * can check the window titles.
     */
    private static List<String> openAndOffer(StandIn server) throws Exception {
        return server.run("join Alice", "join Bob", "as Alice /trade Bob", "as Bob /tradeaccept",
                "hold Alice DIAMOND 3", "hold Bob GOLD_BLOCK 2",
                "click Alice 81", "click Alice 0", "click Bob 81", "click Bob 5");
    }

    @Test
    void itemsChangeHandsWhenBothAreReady() throws Exception {
        try (StandIn server = new StandIn(root)) {
            List<String> opened = openAndOffer(server);
            assertTrue(opened.contains("[Alice] window: Trade: Alice ⇄ Bob")
                    && opened.contains("[Bob] window: Trade: Alice ⇄ Bob"), opened.toString());
            // Slots 48 and 50 act as the two players' ready clicks; the completion message only
            // comes after both.
            List<String> done = server.run("click Alice 48", "click Bob 50");
            assertTrue(done.contains("[Alice] [FensaFen] Trade with Bob completed."), done.toString());
            // In order, Alice's gold, Alice's diamonds, Bob's diamonds and Bob's gold: a full swap
            // gives 2, 0, 3, 0.
            assertEquals(List.of(2, 0, 3, 0), List.of(server.count("Alice", Material.GOLD_BLOCK),
                    server.count("Alice", Material.DIAMOND), server.count("Bob", Material.DIAMOND),
                    server.count("Bob", Material.GOLD_BLOCK)));
        }
    }

    @Test
    void closingTheWindowRefundsBoth() throws Exception {
        try (StandIn server = new StandIn(root)) {
            openAndOffer(server);
            List<String> closed = server.run("close Bob");
            // Closing Bob's window also cancels the trade for Alice and returns the offers to both
            // players.
            assertTrue(closed.contains("[Alice] [FensaFen] The trade was cancelled; your items were returned."));
            assertEquals(List.of(3, 2), List.of(server.count("Alice", Material.DIAMOND),
                    server.count("Bob", Material.GOLD_BLOCK)));
            Player alice = server.server().getPlayerExact("Alice");
            // Alice's top inventory is now held by Alice herself, so the trade window is no longer
            // what she has open.
            assertEquals(alice, alice.getOpenInventory().getTopInventory().getHolder());
        }
    }

    @Test
    void clicksOnTheOtherSideAreRefused() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // Alice drops her diamonds on slot 5, which is Bob's side.
            server.run("join Alice", "join Bob", "as Alice /trade Bob", "as Bob /tradeaccept",
                    "hold Alice DIAMOND 3", "click Alice 81", "click Alice 5");
            Player alice = server.server().getPlayerExact("Alice");
            // The refused click leaves slot 5 empty and the diamonds still on Alice's cursor.
            assertNull(alice.getOpenInventory().getTopInventory().getItem(5));
            assertEquals(Material.DIAMOND, alice.getItemOnCursor().getType());
        }
    }

    @Test
    void quittingRefundsBoth() throws Exception {
        try (StandIn server = new StandIn(root)) {
            openAndOffer(server);
            // The Player object is fetched before the quit, so her inventory can still be read
            // afterwards.
            Player alice = server.server().getPlayerExact("Alice");
            server.run("quit Alice");
            assertEquals(2, server.count("Bob", Material.GOLD_BLOCK));
            // Her three diamonds are back in hotbar slot 0, where they were picked up from.
            assertEquals(3, alice.getInventory().getItem(0).getAmount());
        }
    }
}
