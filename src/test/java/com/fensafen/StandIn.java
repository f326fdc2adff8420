package com.fensafen;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.craftbukkit.AccountServices;
import org.bukkit.craftbukkit.Console;
import org.bukkit.craftbukkit.DiscordStandIn;
import org.bukkit.inventory.ItemStack;

/**
 * Drives the real plug-in on the stand-in server, in-process: the plug-in is loaded from the test
 * class path through its plugin.yml, and console lines are fed as on the server's console.
 */
public final class StandIn implements AutoCloseable {
    private final Server server;
    private final Console console;
    private final AccountServices accounts;
    private int mark;

    public StandIn(File root) throws Exception {
        this(root, false);
    }

    /**
     * With auth off, the default here, players act without logging in first; the auth tests
     * switch it on. The loopback account services stand in for the real ones either way.
     */
    public StandIn(File root, boolean auth) throws Exception {
        accounts = AccountServices.start(0, 0);
        server = new Server(new File(root, "plugins"), line -> System.out.println(line));
        server.loadPlugin(StandIn.class.getClassLoader()).getConfig().set("modules.auth-system", auth);
        server.start();
        console = new Console(server);
    }

    /** A Discord stand-in on a free loopback port, whose lines the running server prints. */
    public static DiscordStandIn discord() throws Exception {
        return new DiscordStandIn(0, 100, line -> {
            if (Bukkit.getServer() != null) {
                Bukkit.getServer().print(line);
            }
        });
    }

    /** How many items of the type the online player carries. */
    public int count(String name, Material type) {
        int total = 0;
        for (ItemStack item : server.getPlayerExact(name).getInventory().getContents()) {
            total += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return total;
    }

    public Server server() {
        return server;
    }

    /** Runs console lines and returns what they printed. */
    public List<String> run(String... lines) throws Exception {
        int from = server.output().size();
        for (String line : lines) {
            console.handle(line);
        }
        List<String> all = server.output();
        return all.subList(from, all.size());
    }

    /** Waits up to the timeout for a printed line that matches, counting from the last call. */
    public String await(Predicate<String> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            List<String> all = server.output();
            for (int i = mark; i < all.size(); i++) {
                if (match.test(all.get(i))) {
                    mark = i + 1;
                    return all.get(i);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No matching line within " + timeoutMillis + " ms");
    }

    public String await(String contains) throws InterruptedException {
        return await(line -> line.contains(contains), 5000);
    }

    @Override
    public void close() {
        server.shutdown();
        accounts.stop();
    }
}
