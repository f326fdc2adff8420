// Stand-in for the Paper server's console (not the real server): each line is a console command
// ("/grace start 1h") or the host's part, doing what the server does when a player acts.
package org.bukkit.craftbukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

public final class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    /** Runs one line and waits for it; false for "stop". */
    public boolean handle(String rawLine) throws Exception {
        String line = rawLine.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        if (line.startsWith("/")) {
            server.callSync(() -> command(server.getConsoleSender(), line.substring(1)));
            return true;
        }
        String[] args = line.split(" +");
        switch (args[0]) {
            case "stop" -> {
                return false;
            }
            case "join" -> server.callSync(() -> server.join(args[1], offlineUuid(args[1]), args.length > 2 ? args[2] : "127.0.0.1"));
            case "quit" -> server.callSync(() -> {
                server.disconnect(player(args[1]), Component.text("Disconnected"));
                return null;
            });
            case "as" -> server.callSync(() -> command(player(args[1]), line.substring(line.indexOf('/') + 1)));
            case "chat" -> chat(player(args[1]), line.substring(line.indexOf(args[1]) + args[1].length()).trim());
            case "hit" -> server.callSync(() -> hit(player(args[1]), player(args[2]), Double.parseDouble(args[3])));
            case "tick" -> waitTicks(Long.parseLong(args[1]));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(args[1]) * 1000));
            case "discord" -> discord().messageCreate(args[1], args[2], line.split(" +", 4)[3]);
            case "discord-role" -> discord().giveRole(args[1], args[2]);
            default -> server.print("[console] Unknown line: " + line);
        }
        return true;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static DiscordStandIn discord() {
        if (DiscordStandIn.current() == null) {
            throw new IllegalStateException("The Discord stand-in is not running (--discord-port)");
        }
        return DiscordStandIn.current();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    private Void command(CommandSender sender, String commandLine) {
        if (!server.dispatchCommand(sender, commandLine)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
        return null;
    }

    /** Chat fires off the main thread; an uncancelled message is shown as rendered for the console. */
    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(text));
        CompletableFuture.runAsync(() -> server.getPluginManager().callEvent(event)).join();
        if (!event.isCancelled()) {
            server.print("[chat] " + Server.plain(event.renderer().render(player, Component.text(player.getName()),
                    event.message(), server.getConsoleSender())));
        }
    }

    /** A melee hit: the damage event fires, and unless cancelled the victim loses the damage. */
    private Void hit(Player attacker, Player victim, double damage) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, damage);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            victim.damage(event.getFinalDamage());
        }
        return null;
    }

    private void waitTicks(long ticks) throws InterruptedException {
        long target = server.getCurrentTick() + ticks;
        while (server.getCurrentTick() < target) {
            Thread.sleep(5);
        }
    }

}
