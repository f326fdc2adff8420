/*
 * Tests the teams module end to end: membership commands and their errors, persistence across a
 * restart, friendly fire and splash protection, forced no-PvP, colours, logos and banners, wars
 * and admin commands, and invite expiry with the name rule. Replies come after the command
 * returns, so most steps send with run and then await the expected line. start writes config.yml
 * before the server is built, team creates a team and can bring in one member by invite, and teams
 * reaches the TeamsService for direct checks.
 */
package com.fensafen.module.teams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;
import com.fensafen.database.dao.SqliteTeamsDao;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Banner;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamsJobsTest {
    @TempDir
    File root;

    private StandIn start(String... config) throws Exception {
        // Writes the given config lines; with none, the file holds only a newline.
        new File(root, "plugins/FensaFen").mkdirs();
        Files.writeString(new File(root, "plugins/FensaFen/config.yml").toPath(), String.join("\n", config) + "\n");
        return new StandIn(root);
    }

    private static TeamsService teams(StandIn server) {
        return ((FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen")).moduleManager()
                .module("teams-system", TeamsModule.class).orElseThrow().teamsService();
    }

    /** The leader makes the team and the member joins it by invite. */
    private static void team(StandIn server, String leader, String name, String member) throws Exception {
        // Each step waits for its reply before the next, so the team exists before the invite and
        // the invite before the join.
        server.run("as " + leader + " /team create " + name);
        server.await("[" + leader + "] Team " + name + " created");
        // A null member leaves the leader alone in the team.
        if (member != null) {
            server.run("as " + leader + " /team invite " + member);
            server.await("[" + member + "] You have been invited to " + name);
            server.run("as " + member + " /team join " + name);
            server.await("[" + member + "] You joined " + name);
        }
    }

    private static double health(StandIn server, String name) {
        return server.server().getPlayerExact(name).getHealth();
    }

    @Test
    void membershipCommandsAndTheirErrors() throws Exception {
        try (StandIn server = start()) {
            server.run("join Alice", "join Bob", "join Carl");
            team(server, "Alice", "Red", "Bob");
            // Kicking the leader is refused with the not-in-team message.
            server.run("as Alice /team kick Alice");
            server.await("[Alice] [FensaFen] That player is not in the team.");
            // Two creates at once both pass the service's name check; the insert stops the second.
            SqliteTeamsDao dao = new SqliteTeamsDao(((FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen")).database().dataSource());
            // RED differs from Red only in case, yet the insert still fails, so stored names clash
            // regardless of case.
            assertThrows(RuntimeException.class, () -> dao.createTeam("RED", UUID.randomUUID(), false, null));
            server.run("as Alice /team info");
            assertTrue(server.await("[Alice] Team Info: Red").endsWith("Roster: Alice [Leader], Bob"));
            server.run("as Alice /team list");
            // Two of the eight places are taken.
            server.await("[Alice] Red - Leader: Alice - Members: [2/8]");
            // x! breaks the name rule, and Carl has no invite to Red.
            server.run("as Carl /team create x!", "as Carl /team join Red");
            server.await("[Carl] [FensaFen] That did not work.");
            server.await("[Carl] [FensaFen] You have no invite from that team.");
            server.run("as Alice /team kick Bob");
            server.await("[Bob] You were kicked from Red.");
            // Once kicked from Red, Bob is free to join Carl's Blue.
            team(server, "Carl", "Blue", "Bob");
            server.run("as Carl /team transfer Bob");
            server.await("[Bob] You are now the leader of Blue.");
            // With Bob now leading, Carl can leave, and Bob then disbands Blue.
            server.run("as Carl /team leave");
            server.await("[Carl] You left your team.");
            server.run("as Bob /team disband");
            server.await("[Bob] [FensaFen] Your team was disbanded.");
        }
        // Red was never disbanded, so after a restart Alice's team info still shows it.
        try (StandIn server = start()) {
            server.run("join Alice", "as Alice /team info");
            server.await("[Alice] Team Info: Red");
        }
    }

    @Test
    void teammatesAreSparedUntilPvpIsOnAndAlliesEscapeSplashes() throws Exception {
        try (StandIn server = start()) {
            server.run("join Alice", "join Bob", "join Carl");
            team(server, "Alice", "Red", "Bob");
            // Both the melee hit and the arrow are refused between allies.
            assertTrue(server.run("hit Alice Bob 5", "shoot Alice Bob 5").contains("[Alice] actionbar: You cannot hurt your ally!"));
            // The poison splash skips Bob, Alice's ally, but lands on Carl.
            server.run("splash Alice POISON 10");
            assertEquals(20.0, health(server, "Bob"));
            assertTrue(server.server().getPlayerExact("Bob").getActivePotionEffects().isEmpty());
            assertFalse(server.server().getPlayerExact("Carl").getActivePotionEffects().isEmpty());
            server.run("as Alice /team pvp");
            server.await("[Alice] Friendly fire enabled.");
            server.run("hit Alice Bob 5");
            // With friendly fire on, the 5-point hit takes Bob from 20 to 15.
            assertEquals(15.0, health(server, "Bob"));
        }
    }

    @Test
    void forcedNoPvpKeepsTheScoreboardTeamsFriendlyFireOff() throws Exception {
        try (StandIn server = start("teams:", "  force-no-pvp: true")) {
            server.run("join Alice", "join Bob");
            team(server, "Alice", "Red", "Bob");
            // The command still reports friendly fire as enabled, yet the scoreboard team keeps it
            // off with collisions off, and Bob stays at 20.
            server.run("as Alice /team pvp");
            server.await("[Alice] Friendly fire enabled.");
            Team scoreboardTeam = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Alice");
            assertFalse(scoreboardTeam.allowFriendlyFire());
            assertEquals(Team.OptionStatus.NEVER, scoreboardTeam.getOption(Team.Option.COLLISION_RULE));
            server.run("hit Alice Bob 5");
            assertEquals(20.0, health(server, "Bob"));
        }
    }

    @Test
    void colourLogoAndBannerMakeTheTeamsLook() throws Exception {
        try (StandIn server = start()) {
            server.run("join Alice");
            team(server, "Alice", "Red", null);
            server.run("as Alice /team setcolor blue");
            server.await("Team colour set to blue.");
            // Until a logo is set, chat shows the team name as a prefix.
            assertTrue(server.run("chat Alice hi").contains("[chat] [Red] Alice: hi"));
            // The colour changes while the selector is open: the logo takes the new one.
            assertTrue(server.run("as Alice /team logo").contains("[Alice] window: ✦ Team Logo Selector"));
            server.run("as Alice /team setcolor gold");
            server.await("Team colour set to gold.");
            server.run("click Alice 2");
            server.await("[Alice] [FensaFen] Team logo set.");
            // Slot 2 of the selector picked the star, and the cached team stores it wrapped in
            // gold tags.
            assertEquals("<gold>★</gold>", teams(server).cachedTeamByPlayer(server.server().getPlayerExact("Alice").getUniqueId()).orElseThrow().team().logo());
            // Once a logo exists, chat shows it in place of the name.
            assertTrue(server.run("chat Alice hi").contains("[chat] ★ Alice: hi"));
            server.run("as Alice /team setlogo red");
            server.await("Logo colour set to red.");

            // The held red banner becomes the team banner.
            server.run("hold Alice RED_BANNER", "as Alice /team setbanner");
            server.await("[Alice] [FensaFen] Team banner set.");
            server.run("craft Alice minecraft:shield");
            // The crafted shield lands in slot 1 and carries the team banner's red base.
            ItemStack shield = server.server().getPlayerExact("Alice").getInventory().getItem(1);
            assertEquals(Material.SHIELD, shield.getType());
            assertEquals(DyeColor.RED, ((Banner) ((BlockStateMeta) shield.getItemMeta()).getBlockState()).getBaseColor());
            // A shield decorated with a plain banner keeps its colour.
            ItemStack blue = new ItemStack(Material.SHIELD);
            BlockStateMeta meta = (BlockStateMeta) blue.getItemMeta();
            Banner face = (Banner) meta.getBlockState();
            face.setBaseColor(DyeColor.BLUE);
            meta.setBlockState(face);
            blue.setItemMeta(meta);
            // Registers a recipe whose result already has a blue face, so the test can craft a
            // shield that is decorated from the start.
            Bukkit.addRecipe(new ShapedRecipe(NamespacedKey.fromString("test:blue_shield"), blue));
            server.run("craft Alice test:blue_shield");
            shield = server.server().getPlayerExact("Alice").getInventory().getItem(2);
            // Slot 2 holds the blue shield, which is not repainted with the team banner.
            assertEquals(DyeColor.BLUE, ((Banner) ((BlockStateMeta) shield.getItemMeta()).getBlockState()).getBaseColor());
        }
    }

    @Test
    void warsByDeclarationAndByFightingAndAdminCommands() throws Exception {
        try (StandIn server = start()) {
            server.run("join Alice", "join Bob", "join Carl", "join Dan", "/op Alice");
            team(server, "Alice", "Red", "Bob");
            team(server, "Carl", "Blue", "Dan");
            // Declaring twice toggles the war: the first declaration starts it and the second ends
            // it.
            server.run("as Alice /team war Blue");
            server.await("[Dan] Red declared war on Blue!");
            server.run("as Alice /team war Blue");
            server.await("[Dan] Red ended the war with Blue.");
            // Hits across the two teams, in both directions, start a war without any declaration.
            server.run("hit Alice Carl 1", "hit Dan Bob 1");
            server.await("[Carl] Red and Blue are now at war after fighting!");

            // The opped Alice moves Bob into Blue and then removes him from any team.
            server.run("as Alice /teamadmin forcejoin Blue Bob");
            server.await("[Bob] You were placed into team Blue.");
            server.run("as Alice /teamadmin forcekick Bob");
            server.await("[Bob] An admin removed you from your team.");
            server.run("hit Carl Bob 5");
            // Bob took 1 from Dan earlier and now 5 from Carl: 20 − 1 − 5 = 14, so the hit lands
            // once Bob is no longer Carl's teammate.
            assertEquals(14.0, health(server, "Bob"));
            server.run("as Alice /teamadmin transfer Blue Dan");
            server.await("[Dan] You are now the leader of Blue.");
            server.run("as Alice /teamadmin disband Blue");
            server.await("[Alice] Team disbanded.");
        }
    }

    @Test
    void invitesExpireAndNamesFollowTheRule() throws Exception {
        // Invites last one second in this test.
        try (StandIn server = start("teams:", "  invite-timeout-seconds: 1")) {
            server.run("join Alice", "join Bob", "as Alice /team create Red");
            server.await("[Alice] Team Red created");
            server.run("as Alice /team invite Bob");
            server.await("[Bob] You have been invited to Red");
            // Waiting 1.1 s lets the invite expire before Bob tries to join.
            server.run("wait 1.1", "as Bob /team join Red");
            server.await("[Bob] [FensaFen] You have no invite from that team.");
            TeamsService teams = teams(server);
            // Names of three characters, or with underscores and digits, pass; two characters, a
            // space, a ! or seventeen characters fail.
            assertTrue(teams.validateTeamName("Team_01") && teams.validateTeamName("abc"));
            assertFalse(teams.validateTeamName("ab") || teams.validateTeamName("my team") || teams.validateTeamName("x!")
                    || teams.validateTeamName("a234567890123456x"));
        }
    }
}
