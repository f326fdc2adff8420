/*
 * Checks dynamic view and simulation distance. A fast-moving player gets a view distance of 4 and
 * a simulation distance of 3, and both return to 10 once the player slows down. Sustained slow
 * ticks lower each world's simulation distance one step at a time, down to a configured floor.
 * When ticks recover, it rises back one step at a time to 10 in every world, including one first
 * used after start.
 */
package com.fensafen.module.viewdistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fensafen.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicViewTest {
    @TempDir
    File root;

    @Test
    void fastMoverIsThrottledAndRestoredAfterHeSlows() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice");
            // The first move counts as fast movement and throttles both distances at once.
            assertEquals(List.of("[Alice] view distance: 4", "[Alice] simulation distance: 3"),
                    server.run("move Alice 3 64 0.5"));
            // A 0.2-block step counts as slow; the restore to 10 may come later, hence await
            // instead of comparing the run output.
            server.run("move Alice 3.2 64 0.5");
            server.await("[Alice] view distance: 10");
            server.await("[Alice] simulation distance: 10");
        }
    }

    @Test
    void slowTicksLowerSimulationDistanceOneStepAtATimeToTheFloorAndBackToItsStart() throws Exception {
        File config = new File(root, "plugins/FensaFen/config.yml");
        config.getParentFile().mkdirs();
        // A floor of 8 means the lowering from 10 passes 9 and stops at 8.
        Files.writeString(config.toPath(), "view-distance:\n  min-simulation-distance: 8\n");
        try (StandIn server = new StandIn(root)) {
            // 48 ms ticks keep 20 TPS but raise MSPT past 45; a world loaded after start recovers too.
            server.run("join Alice", "move Alice nether 0 64 0", "lag 48");
            // The first step down gets the longest timeout, 15 seconds; later steps are expected
            // within 3 to 5.
            server.await(line -> line.equals("[world] simulation distance: 9"), 15000);
            server.await(line -> line.equals("[world] simulation distance: 8"), 3000);
            // Forty more lagging ticks at the floor must log no further change.
            assertFalse(server.run("tick 40").stream().anyMatch(line -> line.contains("simulation distance")));
            server.run("lag 0");
            server.await(line -> line.equals("[world] simulation distance: 9"), 5000);
            server.await(line -> line.equals("[world] simulation distance: 10"), 3000);
            assertFalse(server.run("tick 40").stream().anyMatch(line -> line.contains("simulation distance")));
            // Both worlds, including the nether that Alice first moved into after start, are back
            // at 10.
            assertEquals(10, server.server().getWorld("world").getSimulationDistance());
            assertEquals(10, server.server().getWorld("nether").getSimulationDistance());
        }
    }
}
