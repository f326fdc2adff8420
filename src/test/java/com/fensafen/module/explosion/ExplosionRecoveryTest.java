/*
 * Checks that an explosion destroys blocks without dropping items, leaves a chest in place and
 * later puts the destroyed blocks back. Each test builds the world through StandIn commands or
 * direct world calls on the main thread. It then triggers the blast with the explode command and
 * waits or polls until the blocks return.
 */
package com.fensafen.module.explosion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExplosionRecoveryTest {
    @TempDir
    File root;

    @Test
    void explosionDropsNothingSparesTheChestAndTheBlocksComeBack() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // Three blocks are placed near the blast point, but the report counts 2 because the
            // chest is spared and only the stone and dirt are destroyed.
            server.run("join Alice", "move Alice 0.5 99 0.5", "place Alice STONE 0 100 0", "place Alice DIRT 0 101 0", "place Alice CHEST 1 101 0");
            assertEquals(List.of("[world] explosion at 0.5 101.5 0.5 destroyed 2 block(s), dropped 0 item(s)"),
                    server.run("explode world 0.5 101.5 0.5 3"));
            World world = server.server().getWorld("world");
            assertEquals(Material.CHEST, world.typeAt(1, 101, 0));
            // Waiting for the particle line gives the restoration time to run before the two
            // destroyed blocks are checked.
            server.await("[Alice] particle DUST x6 at 0.5 101.5 0.5");
            assertEquals(Material.STONE, world.typeAt(0, 100, 0));
            assertEquals(Material.DIRT, world.typeAt(0, 101, 0));
        }
    }

    @Test
    void lowestBlocksComeBackFirstAndAChestKeepsItsContents() throws Exception {
        try (StandIn server = new StandIn(root)) {
            World world = server.server().getWorld("world");
            // The column and the filled chest are set up inside callSync, so the world is changed
            // on the main thread before the blast.
            server.server().callSync(() -> {
                for (int y = 60; y <= 68; y++) {
                    world.setTypeAt(0, y, 0, Material.STONE);
                }
                world.setTypeAt(1, 64, 0, Material.CHEST);
                return ((Container) world.getBlockAt(1, 64, 0).getState()).getInventory().addItem(new ItemStack(Material.DIAMOND));
            });
            server.run("explode world 0.5 64.5 0.5 5");
            // Sampled once a tick on the main thread: the restored blocks are always the lowest ones.
            List<Integer> sizes = new ArrayList<>();
            // Takes up to 50 samples, stopping early once all nine stones, y 60 to 68, are back.
            for (int i = 0; i < 50 && (sizes.isEmpty() || sizes.get(sizes.size() - 1) < 9); i++) {
                List<Integer> back = server.server().callSync(() -> IntStream.rangeClosed(60, 68)
                        .filter(y -> world.typeAt(0, y, 0) == Material.STONE).boxed().toList());
                // Restored stones must form an unbroken run from y 60 upward: with 3 back, the
                // list must be exactly 60, 61, 62.
                assertEquals(IntStream.range(60, 60 + back.size()).boxed().toList(), back);
                assertEquals(Material.CHEST, world.typeAt(1, 64, 0));
                sizes.add(back.size());
            }
            // At least one sample must catch a partial restore, which shows the blocks return over
            // several ticks rather than all at once.
            assertTrue(sizes.stream().anyMatch(n -> n > 0 && n < 9), sizes.toString());
            assertEquals(9, sizes.get(sizes.size() - 1));
            Container chest = (Container) world.getBlockAt(1, 64, 0).getState();
            // The diamond put into slot 0 before the blast is still there after the restore.
            assertEquals(Material.DIAMOND, chest.getInventory().getItem(0).getType());
        }
    }
}
