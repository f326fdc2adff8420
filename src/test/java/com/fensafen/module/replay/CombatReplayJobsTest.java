/*
 * Tests combat replay recording: a fight anchored on the attacker is uploaded to the combat
 * webhook once it ends, and a fight shorter than the minimum is dropped. Each test gets a fresh
 * DiscordStandIn before it runs and closes it afterward. start writes a config that points the
 * combat-logs webhook at that local port, with the end grace chosen by the test.
 */
package com.fensafen.module.replay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.craftbukkit.DiscordStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatReplayJobsTest {
    @TempDir
    File root;
    private DiscordStandIn discord;

    @BeforeEach
    void startDiscord() throws Exception {
        // Started before the server, so its port is known when config.yml is written.
        discord = StandIn.discord();
    }

    @AfterEach
    void stopDiscord() {
        discord.close();
    }

    /** Alice and Bob joined over the network; fights of a second or more are kept. */
    private StandIn start(int endGraceSeconds) throws Exception {
        File folder = new File(root, "plugins/FensaFen");
        folder.mkdirs();
        Files.writeString(new File(folder, "config.yml").toPath(), String.join("\n",
                "discord-webhooks:",
                "  combat-logs: 'http://127.0.0.1:" + discord.port() + "/api/webhooks/combat/t'",
                "replay:", "  min-fight-seconds: 1", "  end-grace-seconds: " + endGraceSeconds, ""));
        StandIn server = new StandIn(root);
        server.run("join Alice", "join Bob");
        return server;
    }

    @Test
    void fightIsRecordedFromTheAttackerAndUploadedAfterTheGrace() throws Exception {
        try (StandIn server = start(2)) {
            // Alice's client is sent Bob's move (a bundle of move and head turn), his block and his swing.
            server.run("hit Alice Bob 1", "move Bob 3 64 3", "place Bob STONE 2 64 2", "hit Bob Alice 1", "wait 1.1",
                    "hit Alice Bob 1");
            server.await("[Replay] Started recording fight anchored on Alice");
            // With an end grace of 2 s, the upload is awaited for up to 5 s.
            String upload = server.await(line -> line.startsWith("[discord] webhook combat: "), 5000);
            // The duration, size and file number vary, so they are matched as digits; only the
            // count of 4 packets is fixed.
            assertTrue(upload.matches("\\[discord] webhook combat: Combat Replay — Alice \\| Fight lasted \\d+s · 4 packets · \\d+ KB"
                    + " \\| file combat_Alice_\\d+\\.mcpr \\(\\d+ bytes\\)"), upload);
        }
    }

    @Test
    void shortFightEndedByTheAnchorsQuitIsDiscarded() throws Exception {
        // An end grace of 60 s means the quit, not the timer, ends this fight.
        try (StandIn server = start(60)) {
            server.run("hit Alice Bob 1", "move Bob 3 64 3", "quit Alice");
            server.await("[Replay] Discarded short/empty fight for Alice (0s)");
            // A short pause gives any upload time to appear before the test checks that none did.
            Thread.sleep(300);
            assertTrue(server.server().output().stream().noneMatch(line -> line.startsWith("[discord] webhook combat")));
        }
    }
}
