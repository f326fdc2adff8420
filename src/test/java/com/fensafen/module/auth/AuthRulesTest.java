/*
 * Checks the auth rules one at a time against a single StandIn server shared by every test. The
 * server, the plugin, the AuthService and the AuthDao are set up once, and Notch's account is
 * registered once for all tests. Some tests call the CryptoUtils, MojangPremiumService and
 * AuthPreLoginListener objects directly. Others fire Bukkit events or send StandIn commands and
 * then read cancellation, health and position. Because the tests share the server, each one uses
 * its own player names, and any global change, such as online mode, is put back in a finally
 * block.
 */
package com.fensafen.module.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.FensaFenPlugin;
import com.fensafen.StandIn;
import com.fensafen.database.dao.AuthDao;
import com.fensafen.module.auth.listener.AuthPreLoginListener;
import com.fensafen.module.auth.netty.CryptoUtils;
import com.fensafen.module.auth.service.AuthService;
import com.fensafen.module.auth.service.MojangPremiumService;
import com.fensafen.module.auth.service.ServerEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.AccountServices;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthRulesTest {
    @TempDir
    static File root;
    static StandIn server;
    static FensaFenPlugin plugin;
    static AuthService auth;
    static AuthDao dao;

    @BeforeAll
    static void start() throws Exception {
        server = new StandIn(root, true);
        plugin = (FensaFenPlugin) server.server().getPluginManager().getPlugin("FensaFen");
        // The AuthService comes from the running auth-system module, so decisions stored by the
        // listeners in these tests are the same ones the server uses.
        auth = plugin.moduleManager().module("auth-system", HybridAuthModule.class).orElseThrow().authService();
        dao = plugin.database().authDao();
        server.run("account Notch");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void serverHashIsASignedHexSha1() {
        // The expected digests are in signed hex form: a negative value has a leading minus and
        // leading zeros are dropped, so the third digest has only 39 digits.
        assertEquals("4ed1f46bbe04bc756bcb17c0c7ce3e4632f06a48", CryptoUtils.serverHash("Notch", new byte[0], new byte[0]));
        assertEquals("-7c9d5b0044c130109a5d7b5fb5c317c02b4e28c1", CryptoUtils.serverHash("jeb_", new byte[0], new byte[0]));
        assertEquals("88e16a1019277b15d58faf0541e11910eb756f6", CryptoUtils.serverHash("simon", new byte[0], new byte[0]));
    }

    @Test
    void premiumCacheLivesForTheCacheTime() throws Exception {
        // Runnable::run makes each lookup finish at once on the calling thread, so get() returns
        // without waiting, and the cache ages below show that 30 is the cache lifetime in minutes.
        MojangPremiumService premium = new MojangPremiumService(dao, Runnable::run, 30);
        UUID cached = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // A cache row 29 minutes old is within the 30-minute lifetime, so its UUID is returned
        // without a new lookup.
        dao.upsertPremiumCache("Ghost", true, cached.toString(), now - 29 * 60_000L);
        assertEquals(cached, premium.checkPremium("Ghost").get().premiumUuid());
        // At 31 minutes the row is stale, so the answer is not premium, and the stored row is
        // rewritten as not premium as well.
        dao.upsertPremiumCache("Ghost", true, cached.toString(), now - 31 * 60_000L);
        assertFalse(premium.checkPremium("Ghost").get().premium());
        assertFalse(dao.findPremiumCache("Ghost").orElseThrow().premium());
    }

    @Test
    void preLoginDecisions() throws Exception {
        MojangPremiumService premium = new MojangPremiumService(dao, Runnable::run, 30);
        UUID notch = AccountServices.uuidOf("Notch");
        // With hybrid mode off, even a premium name is sent the password way.
        preLogin(false, premium, notch);
        assertFalse(auth.consumeDecision("Notch").orElseThrow().verifiedPremium());
        preLogin(true, premium, notch);
        // With hybrid mode on, the verified UUID and a verified decision are both stored, and each
        // is read once through its own consume call.
        assertEquals(notch, auth.consumeVerifiedPremium("Notch").orElseThrow());
        assertTrue(auth.consumeDecision("Notch").orElseThrow().verifiedPremium());
        server.server().setOnlineMode(true);
        // The online-mode value is cached, so the cache is cleared after each change, and the
        // finally block restores offline mode for the tests that follow on the shared server.
        ServerEnvironment.invalidateCache();
        try {
            // In online mode, a login whose UUID does not match the premium UUID is kicked.
            assertEquals(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, preLogin(true, premium, UUID.randomUUID()).getLoginResult());
        } finally {
            server.server().setOnlineMode(false);
            ServerEnvironment.invalidateCache();
        }
        // A lookup that never answers: the password way after the wait.
        preLogin(true, new MojangPremiumService(dao, task -> { }, 30), notch);
        assertFalse(auth.consumeDecision("Notch").orElseThrow().verifiedPremium());
    }

    private static AsyncPlayerPreLoginEvent preLogin(boolean hybrid, MojangPremiumService premium, UUID uuid) {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent("Notch", InetAddress.getLoopbackAddress(), uuid);
        // A new listener is built on each call with only the hybrid flag changing, while the
        // shared AuthService keeps the stored decisions.
        new AuthPreLoginListener(plugin, new HybridAuthConfig(hybrid, 60, 2, 5, 30, null), auth, premium, null).onPreLogin(event);
        return event;
    }

    @Test
    void maskBlocksAllButAuthCommandsAndPluginTeleports() throws Exception {
        // Ned has an account and is let in at once, while Mia has none and stays masked, so every
        // event below is fired as Mia.
        server.run("account Ned", "join Ned", "join Mia");
        Player mia = server.server().getPlayerExact("Mia");
        Player ned = server.server().getPlayerExact("Ned");
        Block block = mia.getWorld().getBlockAt(0, 79, 0);
        Location at = mia.getLocation();
        Item item = new Item(at, new ItemStack(Material.DIAMOND));
        List<Cancellable> blocked = List.of(new BlockBreakEvent(block, mia), new BlockPlaceEvent(block, mia),
                new PlayerInteractEvent(mia, Action.RIGHT_CLICK_BLOCK, null, EquipmentSlot.HAND),
                new PlayerDropItemEvent(mia, item), new EntityPickupItemEvent(mia, item),
                new InventoryClickEvent(new InventoryView(mia.getInventory(), mia), 0, InventoryAction.PICKUP_ALL),
                new PlayerCommandPreprocessEvent(mia, "/grace stop"), new PlayerMoveEvent(mia, at, at.clone().add(1, 0, 0)));
        for (Cancellable event : blocked) {
            server.server().getPluginManager().callEvent((Event) event);
            // The class name is the failure message, so a failing run shows which event got
            // through.
            assertTrue(event.isCancelled(), event.getClass().getSimpleName());
        }
        // The namespaced login command must pass the mask, or a masked player could never log in.
        PlayerCommandPreprocessEvent login = new PlayerCommandPreprocessEvent(mia, "/fensafen:login pw");
        server.server().getPluginManager().callEvent(login);
        assertFalse(login.isCancelled());
        assertTrue(server.run("chat Mia hi").stream().noneMatch(line -> line.startsWith("[chat]")));
        // Hits in both directions are cancelled because one side is masked, so both players keep
        // 20 health.
        server.run("hit Ned Mia 5", "hit Mia Ned 5");
        assertEquals(20.0, mia.getHealth());
        assertEquals(20.0, ned.getHealth());
        // A teleport made by the plugin is still allowed while masked.
        assertTrue(mia.teleport(at.clone().add(5, 0, 0)));
        // finishAuthentication is run on the server thread through callSync, and after it returns
        // the same block break is no longer cancelled.
        server.server().callSync(() -> {
            auth.finishAuthentication(mia, "127.0.0.1");
            return null;
        });
        BlockBreakEvent after = new BlockBreakEvent(block, mia);
        server.server().getPluginManager().callEvent(after);
        assertFalse(after.isCancelled());
    }

    @Test
    void reachAndAttackRate() throws Exception {
        server.run("account Ria", "join Ria", "account Sam", "join Sam", "attackpacket Ria Sam 1");
        Player sam = server.server().getPlayerExact("Sam");
        // The first attack packet deals its damage of 1, taking Sam from 20 to 19 health.
        assertEquals(19.0, sam.getHealth());
        server.run("attackpacket Ria Sam 1", "attackpacket Ria Sam 1", "attackpacket Ria Sam 1",
                "attackpacket Ria Sam 1", "attackpacket Ria Sam 1", "attackpacket Ria Sam 1");
        // Of the next six packets only five land, taking 19 down to 14, so the attack rate is
        // capped.
        assertEquals(14.0, sam.getHealth());
        // After waiting 1.1 s, past the rate window, Sam is moved to X 6, and the unchanged health
        // shows that the reach check refused the hit.
        server.run("wait 1.1", "move Sam 6 64 0.5", "attackpacket Ria Sam 1");
        assertEquals(14.0, sam.getHealth());
    }

    @Test
    void fallAndTeleportAreNoMovementFlags() throws Exception {
        server.run("account Uma", "join Uma", "move Uma 20.5 80 0.5", "movepacket Uma 20.5 80 0.5",
                "movepacket Uma 20.5 79.2 0.5", "movepacket Uma 20.5 78.2 0.5");
        Player uma = server.server().getPlayerExact("Uma");
        // Falls of 0.8 and then 1.0 are both accepted, so the Y ends at 78.2 with no movement
        // flag.
        assertEquals(78.2, uma.getLocation().getY());
        // After a respawn, the packet at spawn is accepted even though it is far from the last
        // position at X 20.5, because the respawn counts as a teleport.
        server.run("respawn Uma", "movepacket Uma 0.5 64 1.1");
        assertEquals(1.1, uma.getLocation().getZ());
    }
}
