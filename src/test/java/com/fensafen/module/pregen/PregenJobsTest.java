/*
 * Tests the /pregen command on the default world: input checks, progress on the action bar,
 * completion, status and stop, and the order in which chunks are generated. The order test reads
 * the world's list of generated chunks and checks that they go outward ring by ring from chunk
 * 0,0.
 */
package com.fensafen.module.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PregenJobsTest {
    @TempDir
    File root;

    @Test
    void startShowsProgressAndCompletesThenStatusStopAndBadRadius() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "/op Alice");
            // A non-numeric radius is rejected before any run starts.
            assertEquals(List.of("[Alice] [FensaFen] The radius must be a whole number of chunks."),
                    server.run("as Alice /pregen start x"));
            assertEquals(List.of("[Alice] [FensaFen] Pre-generating world with a radius of 2 chunks."),
                    server.run("as Alice /pregen start 2"));
            // Radius 2 means (2 × 2 + 1)² = 25 chunks, so after 4 chunks the action bar shows 4 /
            // 25 = 16%.
            server.await("[Alice] actionbar: Pre-generating world: 4/25 (16%)");
            server.await("[Alice] [FensaFen] Pre-generation of world complete: 25/25 chunks.");
            // A finished run no longer counts as active.
            assertEquals(List.of("[Alice] [FensaFen] No pre-generation run is active."), server.run("as Alice /pregen status"));

            // Radius 10 is 21² = 441 chunks, large enough to still be running when status and stop
            // are sent.
            server.run("as Alice /pregen start 10");
            assertTrue(server.run("as Alice /pregen status").get(0).startsWith("[Alice] Pre-generating world: "));
            assertTrue(server.run("as Alice /pregen stop").contains("[Alice] [FensaFen] Pre-generation stopped."));
            assertEquals(List.of("[Alice] [FensaFen] No pre-generation run is active."), server.run("as Alice /pregen stop"));
        }
    }

    @Test
    void spiralCoversTheSquareOutwardFromTheCentre() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("/pregen start 2");
            server.await("[Pregen] Completed 25/25 chunks in world world");
            List<Chunk> chunks = server.server().getWorld("world").generatedChunks();
            Set<String> distinct = new HashSet<>();
            for (int i = 0; i < chunks.size(); i++) {
                Chunk chunk = chunks.get(i);
                // A chunk's ring is its Chebyshev distance from 0,0, max(|x|, |z|).
                int ring = Math.max(Math.abs(chunk.getX()), Math.abs(chunk.getZ()));
                // Ring r holds the chunks 1 + 8 + ... up to (2r+1)^2; each is walked before the next.
                assertEquals(i == 0 ? 0 : i < 9 ? 1 : 2, ring, "chunk " + i);
                distinct.add(chunk.getX() + "," + chunk.getZ());
            }
            // Twenty-five distinct coordinates mean the whole 5 by 5 square was covered.
            assertEquals(25, distinct.size());
        }
    }
}
