/*
 * Exercises the grace period: the start, add and stop messages, the duration parser's error,
 * player hits cancelled while grace is active, and an active period carried over a restart that
 * reuses the same root folder. Each test drives the StandIn server with text commands and checks
 * the lines they print.
 */
package com.fensafen.module.grace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraceJobsTest {
    @TempDir
    File root;

    @Test
    void startAddStopAndInvalidDuration() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // The module list is awaited first, so grace-period is known to be on before its
            // commands are sent.
            assertTrue(server.await("Enabled modules: ").contains("grace-period"));
            server.run("join Alice");
            List<String> started = server.run("/grace start 1h");
            assertTrue(started.contains("[Alice] bossbar: Grace Period"), started.toString());
            assertTrue(started.contains("[broadcast] A Grace Period has started for 1h 0m 0s. PvP and explosions are disabled."));
            // 1h plus 30m makes 1h 30m, but some of the period has already run, so the remaining
            // time shown starts with 1h 29m.
            assertTrue(server.run("/grace add 30m").get(0).startsWith("[broadcast] Added 30m 0s to the Grace Period (1h 29m"));
            assertEquals(List.of("[console] [FensaFen] Invalid duration. Use e.g. 30m, 2h or 1d12h."),
                    server.run("/grace start abc"));
            List<String> stopped = server.run("/grace stop");
            assertTrue(stopped.contains("[broadcast] The Grace Period has been stopped."), stopped.toString());
            assertTrue(stopped.contains("[Alice] title: Grace Period Over | PvP and explosions are now enabled."));
            // A second stop has no active period to end and gets the error line.
            assertEquals(List.of("[console] [FensaFen] No Grace Period is active."), server.run("/grace stop"));
        }
    }

    @Test
    void playerHitsAreCancelledOnlyDuringGrace() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "join Bob", "/grace start 1h", "hit Alice Bob 5");
            // Bob keeps his full 20 health while grace cancels the 5-point hit; after the stop,
            // the same hit leaves him at 15.
            assertEquals(20.0, server.server().getPlayerExact("Bob").getHealth());
            server.run("/grace stop", "hit Alice Bob 5");
            assertEquals(15.0, server.server().getPlayerExact("Bob").getHealth());
        }
    }

    @Test
    void activeGraceSurvivesRestartAndShowsToJoiners() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // tick 5 lets time pass before the server closes, so the saved period is already under
            // 2h.
            server.run("/grace start 2h", "tick 5");
        }
        try (StandIn server = new StandIn(root)) {
            assertTrue(server.await("[Grace] Resumed an active Grace Period").contains("remaining"));
            List<String> joined = server.run("join Bob");
            // The joiner's boss bar shows 2h less the time already spent, which starts with 1h
            // 59m.
            assertTrue(joined.get(0).startsWith("[Bob] bossbar: Grace Period - 1h 59m"), joined.toString());
            server.run("join Alice", "hit Alice Bob 5");
            // Bob stays at full health, so the resumed grace period still cancels hits after the
            // restart.
            assertFalse(server.server().getPlayerExact("Bob").getHealth() < 20.0);
        }
    }
}
