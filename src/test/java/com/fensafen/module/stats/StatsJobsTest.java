/*
 * Tests the stats module: per-player counts of deaths, sleeps and breeding, the /stats command for
 * online and offline players, totals kept across restarts, and the leaderboard with its aliases
 * and Discord post. Counts made since a join are added to the stored row, which the second test
 * checks by acting before that row is read. The leaderboard test runs a small HttpServer on a free
 * local port, and a future completes with the first body posted to it.
 */
package com.fensafen.module.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsJobsTest {
    @TempDir
    File root;

    @Test
    void eventsAreCountedAndShownOnlineAndAfterQuit() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // One death, one sleep and two breedings set the counts expected below.
            server.run("join Alice", "die Alice", "respawn Alice", "sleep Alice", "breed Alice", "breed Alice");
            assertEquals(List.of("[Alice] Stats of Alice", "[Alice] Kills: 0", "[Alice] Deaths: 1", "[Alice] Playtime: 0m",
                    "[Alice] Times Slept: 1", "[Alice] Animals Bred: 2"), server.run("as Alice /stats"));
            // From the console with no name, the command has no player to show.
            assertEquals(List.of("[console] [FensaFen] This command can only be run by a player."), server.run("/stats"));
            // The offline lookup's lines arrive after run returns, so they are awaited rather than
            // read from its result.
            server.run("quit Alice", "tick 2", "/stats Alice");
            server.await("[console] Stats of Alice");
            server.await("[console] Deaths: 1");
            server.await("[console] Animals Bred: 2");
        }
    }

    @Test
    void totalsSurviveRestartAndTheStoredRowAddsToCountsSinceJoin() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "die Alice", "sleep Alice");
        }
        try (StandIn server = new StandIn(root)) {
            // Joined and died in one tick, before the stored row is read.
            server.server().callSync(() -> server.run("join Alice", "die Alice"));
            server.run("tick 5");
            List<String> stats = server.run("/stats Alice");
            // Deaths 2 is the stored 1 plus the 1 since this join; the sleep comes only from the
            // stored row.
            assertTrue(stats.contains("[console] Deaths: 2"), stats.toString());
            assertTrue(stats.contains("[console] Times Slept: 1"), stats.toString());
            // Quits and joins again in one tick, then dies and quits before that join's row is read.
            server.server().callSync(() -> server.run("quit Alice", "join Alice", "die Alice", "quit Alice"));
            // 2 stored deaths plus the 1 new death gives 3, and the stored sleep is still counted
            // once.
            server.run("wait 1", "/stats Alice");
            server.await("[console] Deaths: 3");
            server.await("[console] Times Slept: 1");
        }
    }

    @Test
    void leaderboardListsTopPlayersAfterARefreshAndPostsToTheWebhook() throws Exception {
        // Port 0 picks a free port; the handler answers 204 with no body.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CompletableFuture<String> posted = new CompletableFuture<>();
        hook.createContext("/", exchange -> {
            posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        try (StandIn server = new StandIn(root)) {
            // Alice dies twice and Bob once, and then both quit.
            server.run("join Alice", "join Bob", "die Alice", "respawn Alice", "die Alice", "die Bob", "quit Alice", "quit Bob", "tick 2");
            // Before a refresh, the board has not been built.
            assertEquals(List.of("[console] The leaderboard is still compiling - try again shortly."), server.run("/leaderboard deaths"));
            FensaFenPlugin plugin = (FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen");
            // refreshAll is called directly, so the test does not wait for a scheduled refresh.
            plugin.moduleManager().module("stats", StatsModule.class).orElseThrow().leaderboard().refreshAll();
            List<String> board = List.of("[console] Top 2 - Deaths\n1. Alice - 2\n2. Bob - 1");
            // All three command names must give the same board.
            assertEquals(board, server.run("/leaderboard deaths"));
            assertEquals(board, server.run("/lb deaths"));
            assertEquals(board, server.run("/top deaths"));

            assertEquals(List.of("[console] No stats.leaderboard-webhook is configured."), server.run("/leaderboard deaths discord"));
            // The webhook is set in the live config without a reload, and the next command uses
            // it.
            plugin.getConfig().set("stats.leaderboard-webhook", "http://127.0.0.1:" + hook.getAddress().getPort() + "/api/webhooks/1/t");
            assertEquals(List.of("[console] Published the Deaths leaderboard to Discord."), server.run("/leaderboard deaths discord"));
            String body = posted.get(5, TimeUnit.SECONDS);
            // The post is a Discord embed whose rows are bold-numbered and joined by an escaped
            // newline.
            assertTrue(body.startsWith("{\"embeds\":[{\"title\":\"Top 2 - Deaths\""), body);
            assertTrue(body.contains("**1.** Alice - 2\\n**2.** Bob - 1"), body);
        } finally {
            hook.stop(0);
        }
    }
}
