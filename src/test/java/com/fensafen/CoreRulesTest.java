/*
 * Tests core rules against one server started once for the whole class: database config clamping,
 * message fallbacks, kill-bus isolation, command registration and module cleanup after a failed
 * enable. The server and plug-in are static and shared, so a test that changes shared state such
 * as messages.yml must put it back, as the messages test does in its finally block.
 */
package com.fensafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.combat.KillAttributionBus;
import com.fensafen.command.BaseCommand;
import com.fensafen.config.MessageService;
import com.fensafen.database.DatabaseConfig;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.grace.GraceModule;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRulesTest {
    @TempDir
    static File root;
    static StandIn server;
    static FensaFenPlugin plugin;

    @BeforeAll
    static void start() throws Exception {
        server = new StandIn(root);
        plugin = (FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void databaseConfigClampsAndNormalizes() {
        // Worked values from the assertions: a pool of 40 is capped at 16, and min-idle 30 drops
        // to that pool size. A 200 ms connect timeout rises to 1000 and a busy timeout of -5
        // becomes 0. " wal " is trimmed and upper-cased, and the unknown "sometimes" falls back to
        // NORMAL.
        plugin.getConfig().set("database.max-pool-size", 40);
        plugin.getConfig().set("database.min-idle", 30);
        plugin.getConfig().set("database.connection-timeout-ms", 200);
        plugin.getConfig().set("database.busy-timeout-ms", -5);
        plugin.getConfig().set("database.journal-mode", " wal ");
        plugin.getConfig().set("database.synchronous", "sometimes");
        DatabaseConfig config = DatabaseConfig.sqliteDefault(plugin);
        assertEquals(16, config.maxPoolSize());
        assertEquals(16, config.minIdle());
        assertEquals(1_000L, config.connectionTimeoutMillis());
        assertEquals(0L, config.busyTimeoutMillis());
        assertEquals("WAL", config.journalMode());
        assertEquals("NORMAL", config.synchronousMode());
        plugin.getConfig().set("database.max-pool-size", 0);
        // The lower bound of the pool size is 1, so 0 is raised to it.
        assertEquals(1, DatabaseConfig.sqliteDefault(plugin).maxPoolSize());
    }

    @Test
    void messagesFallBackToDefaultsThenToTheKey() throws Exception {
        // The custom file sets an empty prefix, a custom grace.stopped and an empty
        // grace.no-active, and leaves out no-permission, so each fallback path is exercised.
        Files.writeString(new File(plugin.getDataFolder(), "messages.yml").toPath(),
                "prefix: ''\ngrace:\n  stopped: 'Custom <who>'\n  no-active: ''\n");
        MessageService messages = plugin.messages();
        messages.reload();
        try {
            // The empty prefix does not win: the default "[FensaFen]" prefix still leads, and
            // <who> is filled with Bob.
            assertEquals("[FensaFen] Custom Bob", org.bukkit.Server.plain(messages.get("grace.stopped", Map.of("who", "Bob"))));
            assertEquals("<red>You do not have permission to do that.</red>", messages.getRaw("no-permission"));
            // An empty value is not returned as is; the key comes back in gray, and line() on an
            // unknown key yields the bare key.
            assertEquals("<gray>grace.no-active</gray>", messages.getRaw("grace.no-active"));
            assertEquals("no.such.key", org.bukkit.Server.plain(messages.line("no.such.key")));
        } finally {
            // Restores the bundled messages.yml and reloads even when an assertion fails, so later
            // tests on the shared plugin see the defaults.
            plugin.saveResource("messages.yml", true);
            messages.reload();
        }
    }

    @Test
    void killBusSkipsAThrowingObserver() {
        KillAttributionBus bus = new KillAttributionBus(Logger.getAnonymousLogger());
        List<String> seen = new ArrayList<>();
        // This observer always throws, yet the second must still run, so one failing observer does
        // not stop delivery to the rest.
        bus.subscribe((killer, victim) -> {
            throw new IllegalStateException("broken");
        });
        bus.subscribe((killer, victim) -> seen.add(killer.getName() + ">" + victim.getName()));
        Player alice = new Player("Alice", UUID.randomUUID(), new InetSocketAddress(0), null);
        Player bob = new Player("Bob", UUID.randomUUID(), new InetSocketAddress(0), null);
        bus.publishAttributedKill(alice, bob);
        // Publishing with a null killer must add nothing to seen, so only the Alice>Bob entry is
        // expected.
        bus.publishAttributedKill(null, bob);
        assertEquals(List.of("Alice>Bob"), seen);
    }

    @Test
    void registrarRegistersAndUnregistersBothLabels() throws Exception {
        BaseCommand command = new BaseCommand(plugin, "corecheck", "", "/corecheck", List.of("cc")) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage("ran " + label);
                return true;
            }
        };
        plugin.commandRegistrar().register(command);
        // Both the plain label and the namespaced alias run the command, and the label handed to
        // execute is the one typed, without the slash.
        assertEquals(List.of("[console] ran corecheck"), server.run("/corecheck"));
        assertEquals(List.of("[console] ran fensafen:cc"), server.run("/fensafen:cc"));
        plugin.commandRegistrar().unregister(command);
        // After unregister none of the four forms, plain or namespaced, label or alias, may
        // resolve; each must print the unknown-command line.
        for (String label : List.of("/corecheck", "/fensafen:corecheck", "/cc", "/fensafen:cc")) {
            assertTrue(server.run(label).get(0).contains("Unknown command"), label);
        }
    }

    @Test
    void moduleLookupsAndCleanupOfAFailedEnable() throws Exception {
        // Lookup matches on both id and class: the right id with the wrong class, or an unknown
        // id, gives an empty Optional.
        assertTrue(plugin.moduleManager().module("grace-period", GraceModule.class).isPresent());
        assertTrue(plugin.moduleManager().module("grace-period", FailingModule.class).isEmpty());
        assertTrue(plugin.moduleManager().module("nothing", GraceModule.class).isEmpty());

        FailingModule failing = new FailingModule(plugin);
        server.server().callSync(() -> {
            failing.enable();
            return null;
        });
        // After the failed enable the module must report disabled, onDisable must have run, and
        // the command it registered must be gone.
        assertFalse(failing.isEnabled());
        assertTrue(failing.disabled);
        assertTrue(server.run("/failcheck").get(0).contains("Unknown command"));
        // A join after the failed enable must not reach the listener registered in onEnable, so
        // joined stays false.
        server.run("join Carol");
        assertFalse(failing.joined);
    }

    /**
     * Registers a listener and a command and only then throws, so the test can check that both are
     * removed and onDisable is called.
     */
    static final class FailingModule extends AbstractModule {
        boolean disabled;
        boolean joined;

        FailingModule(FensaFenPlugin plugin) {
            super(plugin, plugin.commandRegistrar());
        }

        @Override
        public String getId() {
            return "failing";
        }

        @Override
        protected void onEnable() {
            registerListener(new Listener() {
                @EventHandler
                public void onJoin(PlayerJoinEvent event) {
                    joined = true;
                }
            });
            registerCommand(new BaseCommand(null, "failcheck", "", "/failcheck", List.of()) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    return true;
                }
            });
            throw new IllegalStateException("enable failed");
        }

        @Override
        protected void onDisable() {
            disabled = true;
        }
    }
}
