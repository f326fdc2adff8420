/*
 * Runs the SQLite-backed AuthDao inside a fully started StandIn server, reached through the
 * FensaFen plugin's database. It checks that account names are unique whatever their case, that
 * lookups by name ignore case, and that accounts are counted per IP. It then checks that a session
 * matches only the same name and IP, and only before its expiry time, and that a purge removes it.
 */
package com.fensafen.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;
import com.fensafen.FensaFenPlugin;
import com.fensafen.database.dao.AuthDao;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteAuthDaoTest {
    @TempDir
    File root;

    @Test
    void namesAreUniqueInAnyCaseAndSessionsExpire() throws Exception {
        try (StandIn server = new StandIn(root)) {
            FensaFenPlugin plugin = (FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen");
            AuthDao dao = plugin.database().authDao();
            assertTrue(dao.createAccount("Alice", "hash", "10.0.0.1"));
            // The upper-case duplicate is refused even though its hash and IP differ, so
            // uniqueness is on the name alone, compared without case.
            assertFalse(dao.createAccount("ALICE", "other", "10.0.0.2"));
            assertEquals("hash", dao.findAccount("alice").orElseThrow().passwordHash());
            assertEquals(1, dao.countAccountsByIp("10.0.0.1"));

            dao.upsertSession("Alice", "10.0.0.1", 1_000L);
            assertTrue(dao.findSession("alice", "10.0.0.1", 999L).isPresent());
            // With an expiry of 1000, a lookup at 999 finds the session and one at 1000 does not,
            // so a session is valid only while the given time is strictly below its expiry.
            assertTrue(dao.findSession("Alice", "10.0.0.1", 1_000L).isEmpty());
            assertTrue(dao.findSession("Alice", "10.0.0.2", 999L).isEmpty());
            dao.purgeExpiredSessions(2_000L);
            // The lookup time 0 would otherwise still be inside the expiry, so an empty result
            // here shows that the purge at 2000 deleted the row.
            assertTrue(dao.findSession("Alice", "10.0.0.1", 0L).isEmpty());
        }
    }
}
