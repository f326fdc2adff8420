/*
 * Tests waypoints through commands and storage. It covers setting, listing and removing them by
 * name in any letter case, sharing them with online teammates, and the particle beam shown at a
 * waypoint. It also covers persistence across a quit and a full restart on the same root. The last
 * test calls SqliteWaypointDao directly on the plugin's data source to check that rows are keyed
 * by owner and case-insensitive name.
 */
package com.fensafen.module.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;
import com.fensafen.database.dao.SqliteWaypointDao;
import com.fensafen.database.dao.WaypointDao;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaypointJobsTest {
    @TempDir
    File root;

    @Test
    void setListBeamAndRemoveInAnyCase() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "as Alice /waypoint set home");
            server.await("[Alice] [FensaFen] Waypoint home set.");
            // The beam's top particle, half a block off the block corner, 8 blocks up.
            server.await("[Alice] particle DUST x1 at 1.0 72.0 1.0");
            server.run("as Alice /wp list");
            server.await("[Alice] [FensaFen] Your waypoints (1):");
            server.await("[Alice] - home at 0, 64, 0");
            // HOME matches home, which was set in lower case; the reply echoes the name as typed.
            server.run("as Alice /waypoint remove HOME");
            server.await("[Alice] [FensaFen] Waypoint HOME removed.");
            server.run("as Alice /waypoint remove nothing");
            server.await("[Alice] [FensaFen] No waypoint named nothing.");
        }
    }

    @Test
    void teamWaypointReachesOnlineTeammates() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "join Bob", "join Carl", "as Alice /team create Red");
            server.await("[Alice] Team Red created");
            server.run("as Alice /team invite Bob", "as Bob /team join Red");
            server.await("[Bob] You joined Red");
            // Carl has joined the server but no team, so Bob is the only teammate and the count is
            // 1.
            server.run("as Alice /waypoint team rally");
            server.await("[Bob] [FensaFen] Alice shared the waypoint rally.");
            server.await("[Alice] [FensaFen] Shared rally with 1 teammate(s).");
            // Bob sees the bottom of the beam at y 64, the waypoint's height.
            server.await("[Bob] particle DUST x1 at 1.0 64.0 1.0");
            server.run("as Carl /waypoint team camp");
            server.await("[Carl] [FensaFen] You are not in a team, so the waypoint was not shared.");
        }
    }

    @Test
    void waypointsSurviveQuitAndRestart() throws Exception {
        try (StandIn server = new StandIn(root)) {
            // The waypoint is set in the nether at 10, 70, -20, with the name in mixed case.
            server.run("join Alice", "move Alice nether 10 70 -20", "as Alice /waypoint set Home");
            server.await("[Alice] [FensaFen] Waypoint Home set.");
            // Rejoining and returning to the same spot brings the beam back, at 10.5, 70.0, -19.5.
            server.run("quit Alice", "join Alice", "move Alice nether 10 70 -20");
            server.await("[broadcast] Alice joined the game");
            server.await("[Alice] particle DUST x1 at 10.5 70.0 -19.5");
        }
        // A second StandIn on the same root reads the waypoint back from storage, with its case
        // Home kept.
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "as Alice /wp list");
            server.await("[Alice] - Home at 10, 70, -20");
        }
    }

    @Test
    void storedByOwnerAndNameInAnyCase() throws Exception {
        try (StandIn server = new StandIn(root)) {
            FensaFenPlugin plugin = (FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen");
            WaypointDao dao = new SqliteWaypointDao(plugin.database().dataSource());
            UUID owner = UUID.randomUUID();
            // Same owner and a name differing only in case: the second upsert replaces the first,
            // taking the new case, world and coordinates.
            dao.upsert(owner, "world_nether", "home", 1, 2, 3);
            dao.upsert(owner, "world", "HOME", 4, 5, 6);
            // Another owner's home is a separate row and does not show up in the first owner's
            // list.
            dao.upsert(UUID.randomUUID(), "world", "home", 0, 0, 0);
            assertEquals(List.of(new Waypoint(owner, "HOME", "world", 4, 5, 6, 0L)), dao.listByOwner(owner));
            // Deleting matches the name in any case and succeeds once; the second delete finds
            // nothing.
            assertTrue(dao.delete(owner, "Home"));
            assertFalse(dao.delete(owner, "home"));
        }
    }
}
