/*
 * Exercises the teleport commands end to end: each test opens a StandIn on a temporary root, feeds
 * it scripted commands through run, and checks the returned lines, lines waited for with await,
 * and player locations. The config written before every test shortens the warmup to one second. It
 * also sets the random-teleport band to a minimum of 10 and a maximum of 100 blocks. This keeps
 * the awaits short and makes the rtp bounds check match.
 */
package com.fensafen.module.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportJobsTest {
    /**
     * A fresh directory for each test; the config file is written under plugins/FensaFen inside
     * it.
     */
    @TempDir
    File root;

    /**
     * Runs before each test body, so config.yml already exists when the StandIn constructor runs
     * inside the test.
     */
    @BeforeEach
    void shortWarmup() throws Exception {
        File data = new File(root, "plugins/FensaFen");
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(),
                "teleport:\n  warmup-seconds: 1\n  rtp:\n    radius: 100\n    min-radius: 10\n");
    }

    private static Location at(StandIn server, String name) {
        return server.server().getPlayerExact(name).getLocation();
    }

    @Test
    void tpaAcceptTeleportsAfterWarmupAndDenyDenies() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "join Bob", "move Bob 10.3 64 -20.7");
            assertEquals(List.of("[Alice] [FensaFen] Usage: /tpa <player>"), server.run("as Alice /tpa"));
            server.run("as Alice /tpa Bob", "as Bob /tpaccept");
            server.await("[Alice] [FensaFen] Teleported.");
            Location alice = at(server, "Alice");
            // Bob was moved to 10.3, 64, -20.7, yet Alice is expected at the centre of Bob's
            // block: floor 10 plus 0.5 gives 10.5, and floor -21 plus 0.5 gives -20.5.
            assertEquals(List.of(10.5, 64.0, -20.5), List.of(alice.getX(), alice.getY(), alice.getZ()));

            // A second request after the first one completed; the deny names Alice as the
            // requester.
            List<String> denied = server.run("as Alice /tpa Bob", "as Bob /tpdeny Alice");
            assertTrue(denied.contains("[Alice] [FensaFen] Bob denied your teleport request."), denied.toString());
        }
    }

    @Test
    void movingOrTakingDamageDuringWarmupCancels() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "join Bob", "move Bob 10 64 10", "as Alice /tpa Bob", "as Bob /tpaccept");
            // Only lines mentioning Teleport are compared, so any other output from the move is
            // ignored.
            assertEquals(List.of("[Alice] actionbar: Teleport cancelled: you moved."), server.run("move Alice 3 64 0").stream()
                    .filter(line -> line.contains("Teleport")).toList());
            server.run("as Alice /tpa Bob", "as Bob /tpaccept");
            assertEquals(List.of("[Alice] actionbar: Teleport cancelled: you took damage."), server.run("hit Bob Alice 1").stream()
                    .filter(line -> line.contains("Teleport")).toList());
            // Waiting past the one-second warmup shows the cancelled teleport never fires: Alice
            // stays at x 3, where she moved.
            server.run("wait 1.5");
            assertEquals(3.0, at(server, "Alice").getX());
        }
    }

    @Test
    void rtpLandsOnSafeGroundWithinRadius() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "as Alice /rtp");
            server.await("[Alice] [FensaFen] Teleported.");
            Location to = at(server, "Alice");
            assertEquals(64.0, to.getY());
            // The block under her feet, at y 63, must be solid.
            assertTrue(to.getWorld().getBlockAt(to.getBlockX(), 63, to.getBlockZ()).getType().isSolid());
            // Both horizontal offsets are measured from 0.5, and each must fall in the range from
            // 10 up to, but not including, 100, matching min-radius and radius in the config.
            for (double offset : new double[] {Math.abs(to.getX() - 0.5), Math.abs(to.getZ() - 0.5)}) {
                assertTrue(offset >= 10 && offset < 100, to.toString());
            }
        }
    }

    @Test
    void newerRequestReplacesOlderAndDenyChecksTheName() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "join Bob", "join Carol", "as Alice /tpa Bob", "as Carol /tpa Bob");
            // Carol's later request to Bob replaced Alice's, so denying Alice by name finds no
            // request.
            assertEquals(List.of("[Bob] [FensaFen] That player is offline or sent you no teleport request."),
                    server.run("as Bob /tpdeny Alice"));
            List<String> accepted = server.run("as Bob /tpaccept");
            assertTrue(accepted.contains("[Carol] [FensaFen] Bob accepted your teleport request."), accepted.toString());
        }
    }

    @Test
    void moveWithinCancelDistanceKeepsWarmup() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // The last move is a small step that the test expects to stay within the cancel
            // distance.
            server.run("join Alice", "join Bob", "move Bob 10 64 10", "as Alice /tpa Bob", "as Bob /tpaccept",
                    "move Alice 0.9 64 0.5");
            server.await("[Alice] [FensaFen] Teleported.");
            // Arriving at 10.5, the centre of Bob's block, shows the warmup ran to the end.
            assertEquals(10.5, at(server, "Alice").getX());
        }
    }
}
