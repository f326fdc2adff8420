/*
 * Tests the performance module: the status dashboard and its permission, the reload and gc
 * commands with their audit log entries, pre-generation control and its resume after a restart,
 * and the timed telemetry, sweep and memory audit jobs. Each test writes its own config.yml
 * through start before the server is built. The tests reach the PerformanceService through the
 * plugin's module manager to see the live pregen tasks. The restart test compares the chunks the
 * world reports as generated against the order in SPIRAL.
 */
package com.fensafen.module.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.DiscordStandIn;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerformanceJobsTest {
    /** The spiral of radius 2 around chunk 0,0, as x,z pairs. */
    private static final List<String> SPIRAL = List.of("0,0", "1,0", "1,1", "0,1", "-1,1", "-1,0", "-1,-1", "0,-1",
            "1,-1", "2,-1", "2,0", "2,1", "2,2", "1,2", "0,2", "-1,2", "-2,2", "-2,1", "-2,0", "-2,-1", "-2,-2", "-1,-2",
            "0,-2", "1,-2", "2,-2");

    @TempDir
    File root;

    /**
     * The file is written before the server is created, so the plugin starts with these settings;
     * with no arguments, the file holds only a newline.
     */
    private StandIn start(String... config) throws Exception {
        File folder = new File(root, "plugins/FensaFen");
        folder.mkdirs();
        Files.writeString(new File(folder, "config.yml").toPath(), String.join("\n", config) + "\n");
        return new StandIn(root);
    }

    private static PerformanceService service(StandIn server) {
        // Throws if the performance-system module is not present.
        return ((FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen")).moduleManager()
                .module("performance-system", PerformanceModule.class).orElseThrow().performanceService();
    }

    private static void awaitNoPregen(StandIn server) throws InterruptedException {
        // Polls every 50 ms for up to 200 rounds, about 10 seconds, and then fails if any task
        // remains.
        for (int i = 0; i < 200 && !service(server).pregenTasks().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(service(server).pregenTasks().isEmpty());
    }

    @Test
    void dashboardNeedsTheStatusPermission() throws Exception {
        try (StandIn server = start()) {
            server.run("join Alice");
            // Without permission even the bare command is refused; once opped, the dashboard lists
            // TPS, MSPT, memory and the world with 0 chunks and 0 entities, and ends with the
            // pregen line.
            assertEquals(List.of("[Alice] [FensaFen] You do not have permission to do that."), server.run("as Alice /fensafen"));
            server.run("/op Alice");
            String dashboard = String.join("\n", server.run("as Alice /fensafen status"));
            assertTrue(dashboard.startsWith("[Alice] FensaFen Dashboard\nTPS: ") && dashboard.contains("\nMSPT: ")
                    && dashboard.contains("\nMemory: ") && dashboard.contains("world (chunks: 0, entities: 0)")
                    && dashboard.endsWith("Pregen: No active generation tasks."), dashboard);
        }
    }

    @Test
    void reloadAndGcAreReportedAndAudited() throws Exception {
        try (StandIn server = start()) {
            assertTrue(server.run("/fensafen reload").contains(
                    "[console] [FensaFen] Reloaded config.yml and messages.yml (2 module(s) refreshed)."));
            assertTrue(server.run("/fensafen gc").contains("[console] [FensaFen] Garbage collection requested."));
            // The GC line is awaited before the audit log is read, so the gc request has been
            // handled first.
            server.await("[Performance] Explicit GC triggered");
            String audit = Files.readString(new File(root, "plugins/FensaFen/audit.log").toPath());
            assertTrue(audit.contains(" CONSOLE reload: ") && audit.contains(" CONSOLE gc: "), audit);
        }
    }

    @Test
    void pregenPausesResumesAndStops() throws Exception {
        try (StandIn server = start()) {
            // Radius 8 is (2 × 8 + 1)² = 289 chunks, enough to keep the task alive while it is
            // paused, queried, resumed and stopped.
            server.run("/fensafen pregen start world 8", "/fensafen pregen pause world");
            assertTrue(String.join("\n", server.run("/fensafen pregen status")).contains("Pregen: world Paused"));
            assertEquals(List.of("[console] Pre-generation resumed."), server.run("/fensafen pregen resume world"));
            assertTrue(String.join("\n", server.run("/fensafen pregen status")).contains("Pregen: world Running"));
            server.run("/fensafen pregen stop world");
            assertTrue(String.join("\n", server.run("/fensafen status")).endsWith("Pregen: No active generation tasks."));
        }
    }

    @Test
    void pregenResumesAlongTheSpiralAfterARestart() throws Exception {
        try (StandIn server = start()) {
            // Radius 2 is 25 chunks; running eight ticks and then closing the server leaves a
            // partly done task saved in pregen.yml.
            server.run("/fensafen pregen start world 2", "tick 8");
        }
        File state = new File(root, "plugins/FensaFen/pregen.yml");
        int done = YamlConfiguration.loadConfiguration(state).getInt("tasks.world.index");
        // The saved index counts the spiral entries already done, so it must lie strictly between
        // 0 and 25.
        assertTrue(done > 0 && done < 25, "index " + done);
        try (StandIn server = start()) {
            awaitNoPregen(server);
            List<String> generated = server.server().getWorld("world").generatedChunks().stream()
                    .map(chunk -> chunk.getX() + "," + chunk.getZ()).toList();
            // After the restart, the generated chunks are exactly the rest of the spiral from the
            // saved index, and the finished task's entry is then removed.
            assertEquals(SPIRAL.subList(done, 25), generated);
            assertFalse(YamlConfiguration.loadConfiguration(state).contains("tasks.world"));
        }
    }

    @Test
    void aFinishedRunCanBeStartedAgain() throws Exception {
        // Four chunks per tick finishes radius 1, which is 9 chunks, within a few ticks.
        try (StandIn server = start("performance:", "  pregen-chunks-per-tick: 4")) {
            server.run("/fensafen pregen start world 1");
            // A second start while the first run is still going is refused.
            assertEquals(List.of("[console] Pre-generation is already running for world."),
                    server.run("/fensafen pregen start world 1"));
            awaitNoPregen(server);
            // Once the run completes its task is gone, so the same start is accepted again and
            // written to the audit log.
            assertEquals(List.of("[console] Pre-generation started for world.",
                    "[INFO] [FensaFen] [Audit] CONSOLE pregen-start: world=world radius=1"), server.run("/fensafen pregen start world 1"));
        }
    }

    /**
     * Real timers: telemetry every second, a sweep every 5 s, a memory audit every 10 s, and an
     * alert after 60 samples in a row past the critical MSPT mark, the shortest run allowed.
     */
    @Test
    void telemetryAlertsOnceAfterTheRunSweepsDenseChunksAndAuditsCaches() throws Exception {
        // The alert webhook points at the local DiscordStandIn port, and both MSPT thresholds are
        // 1.0, so the lagged ticks count as dense and critical.
        try (DiscordStandIn discord = StandIn.discord();
             StandIn server = start("discord-webhooks:",
                "  performance-alerts: 'http://127.0.0.1:" + discord.port() + "/api/webhooks/performance/t'",
                "performance:", "  optimization-sweep-seconds: 5",
                "  dense-chunk-entity-cap: 3", "  dense-world-mspt-threshold: 1.0", "  critical-mspt-threshold: 1.0",
                "  critical-mspt-alert-seconds: 60", "  memory-audit:", "    interval-seconds: 10", "    cache-size-warn: 1",
                "tweaks:", "  attribute-swap-cache-expiry-millis: 600000")) {
            long start = System.currentTimeMillis();
            // The three zombies at 24,64,24 and the cow at 25,64,25 fall in chunk 1,1 (24 / 16 =
            // 1), giving 4 entities over the cap of 3; the zombie at 40,64,40 sits alone in chunk
            // 2,2.
            server.run("lag 5", "spawn world Zombie 24 64 24 3", "spawn world Cow 25 64 25", "spawn world Zombie 40 64 40",
                    "join Alice", "slot Alice 2");
            server.await(line -> line.contains("[Performance] Chunk world 1,1 contains 4 entities."), 10_000);
            // After the sweep, only the lone zombie at x 40 keeps its awareness; the mobs in the
            // dense chunk do not.
            for (Entity entity : server.server().getWorld("world").getEntities()) {
                if (entity instanceof Mob mob) {
                    assertEquals(entity.getLocation().getX() == 40, mob.isAware());
                }
            }
            server.await(line -> line.contains("[Memory] Cache 'tweaks.attribute-swap' holds ~1 entries"), 15_000);
            // The alert needs 60 one-second samples in a row, so it is awaited for up to 80 s and
            // must come no sooner than 59 s after the start.
            server.await(line -> line.startsWith("[discord] webhook performance: Critical MSPT Warning"), 80_000);
            assertTrue(System.currentTimeMillis() - start >= 59_000);
            // Three more seconds past the mark must not send a second alert.
            Thread.sleep(3000);
            assertEquals(1, server.server().output().stream().filter(line -> line.startsWith("[discord] webhook performance")).count());
        }
    }
}
