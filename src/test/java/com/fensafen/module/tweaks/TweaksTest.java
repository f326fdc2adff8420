/*
 * Checks three gameplay tweaks through scripted StandIn commands. A piston facing TNT launches
 * primed TNT, and the TNT block and the block behind it stay in place. Anvil costs are capped
 * below the too-expensive limit. A hit made right after a hotbar switch is matched against a
 * damage formula built from the diamond sword and Sharpness III.
 */
package com.fensafen.module.tweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TweaksTest {
    @TempDir
    File root;

    @Test
    void pistonPushingTntStaysAndLaunchesPrimedTnt() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "place Alice TNT 0 64 1", "place Alice STONE 0 64 2");
            // The piston at 0 64 0 faces SOUTH, with TNT at z 1 and stone at z 2. The primed TNT
            // appears at 0.5, 64.0, 2.5, and the piston reports it did not move.
            assertEquals(List.of("[world] spawned Primed TNT at 0.5 64.0 2.5", "[world] piston at 0 64 0 did not move"),
                    server.run("piston world 0 64 0 SOUTH"));
            World world = server.server().getWorld("world");
            assertEquals(Material.TNT, world.typeAt(0, 64, 1));
            assertEquals(Material.STONE, world.typeAt(0, 64, 2));
            TNTPrimed primed = (TNTPrimed) world.getEntities().get(0);
            // A velocity of 0.4 along positive z, the piston's facing.
            assertEquals(0.4, primed.getVelocity().getZ(), 1e-9);
        }
    }

    @Test
    void anvilCostIsCappedBelowTooExpensive() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "hold Alice DIAMOND_SWORD");
            // A cost of 45 levels comes out as 39, while 12 is under the cap and passes unchanged.
            assertEquals(List.of("[Alice] anvil: DIAMOND_SWORD x1 for 39 levels"), server.run("anvil Alice 45"));
            assertEquals(List.of("[Alice] anvil: DIAMOND_SWORD x1 for 12 levels"), server.run("anvil Alice 12"));
        }
    }

    @Test
    void hitRightAfterSwitchingUsesThePreviousItemsDamage() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // Slot 1 holds the enchanted iron sword and slot 0 the diamond sword. Three ticks
            // after that, switching back to slot 1 is followed at once by the hit.
            server.run("join Alice", "join Bob", "slot Alice 1", "hold Alice IRON_SWORD", "enchant Alice sharpness 3",
                    "slot Alice 0", "hold Alice DIAMOND_SWORD", "tick 3", "slot Alice 1", "hit Alice Bob 6");
            Player bob = server.server().getPlayerExact("Bob");
            double loss = 20.0 - bob.getHealth();
            // Diamond sword base 7 and Sharpness III's 2.0, at the charge a few ticks after the
            // switch restarted it (iron sword: 12.5 ticks to full).
            assertTrue(IntStream.rangeClosed(0, 3).mapToDouble(ticks -> {
                // The charge is cast through float before squaring. For example, 1 tick gives 1.5
                // / 12.5 = 0.12, and 7 * (0.2 + 0.8 * 0.0144) + 2.0 * 0.12 ≈ 1.72064.
                double charge = (float) ((ticks + 0.5) / 12.5);
                return 7 * (0.2 + 0.8 * charge * charge) + 2.0 * charge;
            }).anyMatch(expected -> Math.abs(expected - loss) < 1e-6), "loss " + loss);
            server.run("hit Alice Bob 6");
            // The second hit, with no switch before it, must take exactly 6 more health.
            assertEquals(loss + 6, 20.0 - bob.getHealth(), 1e-9);
        }
    }
}
