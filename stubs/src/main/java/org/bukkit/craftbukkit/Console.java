// Stand-in for the Paper server's console (not the real server): each line is a console command
// ("/grace start 1h") or the host's part, doing what the server does when a player acts.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.inventory.ItemStack;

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
        if (line.startsWith("/op ")) {
            server.callSync(() -> {
                Player player = player(line.substring(4).trim());
                player.setOp(true);
                server.print("[console] Made " + player.getName() + " a server operator");
                return null;
            });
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
            case "die" -> server.callSync(() -> die(player(args[1]),
                    args.length > 2 ? DamageCause.valueOf(args[2].toUpperCase()) : DamageCause.CUSTOM));
            case "respawn" -> server.callSync(() -> {
                Player player = player(args[1]);
                player.setHealth(player.getMaxHealth());
                return player.teleport(player.getWorld().getSpawnLocation());
            });
            case "sleep" -> server.callSync(() -> {
                server.getPluginManager().callEvent(new PlayerBedEnterEvent(player(args[1])));
                return null;
            });
            case "breed" -> server.callSync(() -> {
                Player player = player(args[1]);
                server.getPluginManager().callEvent(new EntityBreedEvent(animal(player.getLocation()), player));
                return null;
            });
            case "tick" -> waitTicks(Long.parseLong(args[1]));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(args[1]) * 1000));
            default -> server.print("[console] Unknown line: " + line);
        }
        return true;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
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

    /**
     * The lethal damage of the cause fires first; unless cancelled the player dies: the death event
     * fires with his items as drops, its message is broadcast and his inventory is emptied.
     */
    private Void die(Player player, DamageCause cause) {
        EntityDamageEvent damage = new EntityDamageEvent(player, cause, player.getHealth());
        server.getPluginManager().callEvent(damage);
        if (damage.isCancelled()) {
            return null;
        }
        player.setHealth(0);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, Component.text(player.getName() + " died"));
        server.getPluginManager().callEvent(event);
        player.getInventory().clear();
        if (event.deathMessage() != null) {
            server.broadcast(event.deathMessage());
        }
        return null;
    }

    /** The baby animal a breeding brings (the stand-in has no mobs; this one only exists in the event). */
    private static LivingEntity animal(Location location) {
        return new LivingEntity(UUID.randomUUID(), location) {
            @Override
            public String getName() {
                return "Cow";
            }
        };
    }

    private void waitTicks(long ticks) throws InterruptedException {
        long target = server.getCurrentTick() + ticks;
        while (server.getCurrentTick() < target) {
            Thread.sleep(5);
        }
    }

}
