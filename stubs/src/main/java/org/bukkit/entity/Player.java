// Stand-in for the Paper server API (not the real server): an online player. What he is sent is
// printed as one line led by his name.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer, InventoryHolder {
    private final String name;
    private final InetSocketAddress address;
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private volatile boolean online = true;
    private boolean op;
    private int sendViewDistance = 10;
    private int simulationDistance = 10;
    /** Server tick when the attack charge last restarted: an attack or a change of held item. */
    private volatile long attackChargeStart;
    private volatile org.bukkit.scoreboard.Scoreboard scoreboard;
    private float exp;
    private int level;
    private boolean invulnerable;
    private boolean sprinting;

    public Player(String name, UUID uniqueId, InetSocketAddress address, Location location) {
        super(uniqueId, location);
        this.name = name;
        this.address = address;
    }

    @Override public String getName() { return name; }
    public InetSocketAddress getAddress() { return address; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public boolean isOnline() { return online; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public void setOp(boolean op) { this.op = op; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isFlying() { return false; }
    public boolean isSwimming() { return false; }
    /** No bed or anchor is set in the stand-in. */
    public Location getRespawnLocation() { return null; }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    /** The client sees the inventory as it is, so there is nothing to resend. */
    public void updateInventory() { }
    @Override public Server getServer() { return Bukkit.getServer(); }

    /** The permission's default from plugin.yml: true, false, op or not op (op when undeclared). */
    @Override
    public boolean hasPermission(String permission) {
        String fallback = getServer().permissionDefault(permission);
        return switch (fallback) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Prints the line as the player receives it. */
    public void receive(String line) {
        getServer().print("[" + name + "] " + line);
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public void sendMessage(Component message) {
        receive(Server.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        receive("actionbar: " + Server.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        receive("title: " + Server.plain(title.title()) + " | " + Server.plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) {
            receive("bossbar: " + Server.plain(bar.name()));
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) {
            receive("bossbar hidden: " + Server.plain(bar.name()));
        }
    }

    public Set<BossBar> activeBossBars() {
        return Set.copyOf(bossBars);
    }

    public void playSound(Location location, org.bukkit.Sound sound, SoundCategory category, float volume, float pitch) {
    }

    @Override
    public UUID getUniqueId() {
        return super.getUniqueId();
    }

    public int getSendViewDistance() { return sendViewDistance; }
    /** The client is sent the new distance, printed as one line. */
    public void setSendViewDistance(int distance) {
        sendViewDistance = checkDistance(distance);
        receive("view distance: " + distance);
    }

    public int getSimulationDistance() { return simulationDistance; }
    public void setSimulationDistance(int distance) {
        simulationDistance = checkDistance(distance);
        receive("simulation distance: " + distance);
    }

    private static int checkDistance(int distance) {
        if (distance < 2 || distance > 32) {
            throw new IllegalArgumentException("Distance must be between 2 and 32, but was " + distance);
        }
        return distance;
    }

    /** The stand-in has no elytra flight. */
    public boolean isGliding() {
        return false;
    }

    /**
     * 0 to 1: the ticks since the charge restarted, plus adjustTicks, over the held item's cooldown
     * (20 / attack speed; swords 1.6, axes 1.0, anything else 4.0).
     */
    public float getCooledAttackStrength(float adjustTicks) {
        String held = getInventory().getItemInMainHand().getType().name();
        double speed = held.endsWith("_SWORD") ? 1.6 : held.endsWith("_AXE") ? 1.0 : 4.0;
        double ticks = getServer().getCurrentTick() - attackChargeStart + adjustTicks;
        return (float) Math.max(0.0, Math.min(1.0, ticks / (20.0 / speed)));
    }

    /** Restarts the attack charge, as an attack or a change of held item does. */
    public void resetCooldown() {
        attackChargeStart = getServer().getCurrentTick();
    }

    /** The main scoreboard until a plug-in shows him another. */
    public org.bukkit.scoreboard.Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(org.bukkit.scoreboard.Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** A plug-in's teleport: the teleport event fires, and a cancelled one leaves him where he was. */
    @Override
    public boolean teleport(Location destination) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        getServer().getPluginManager().callEvent(event);
        return !event.isCancelled() && super.teleport(event.getTo());
    }

    /** The host's part of a client's move packet: the move event fires, and unless it is cancelled he is where his client says. */
    public boolean move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to);
        getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            location = event.getTo().clone();
        }
        return !event.isCancelled();
    }

    /** Also takes over the inventory, experience and level. */
    @Override
    public void loadData(Entity saved) {
        super.loadData(saved);
        Player player = (Player) saved;
        inventory.setContents(player.inventory.getContents());
        exp = player.exp;
        level = player.level;
    }

    public void kick(Component reason) {
        receive("kicked: " + Server.plain(reason));
        getServer().disconnect(this, reason);
    }

    /** The plugin-message channels the client listens on: those it sent on (see addChannel). */
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public Set<String> getListeningPluginChannels() {
        return Set.copyOf(channels);
    }

    public void addChannel(String channel) {
        channels.add(channel);
    }

    /**
     * The plug-in must have registered the channel for sending; the client gets the message, printed
     * as "payload CHANNEL TEXT", only when it listens on the channel.
     */
    public void sendPluginMessage(org.bukkit.plugin.Plugin source, String channel, byte[] message) {
        if (!getServer().getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " is not registered to send on " + channel);
        }
        if (channels.contains(channel)) {
            receive("payload " + channel + " " + new String(message, java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** The client draws particles within 32 blocks of the player in his world, printed one a line. */
    public <T> void spawnParticle(org.bukkit.Particle particle, Location location, int count, double offsetX,
                                  double offsetY, double offsetZ, T data) {
        if (location.getWorld() == getWorld() && location.distanceSquared(getLocation()) <= 32 * 32) {
            receive("particle " + particle + " x" + count + " at " + location.getX() + " " + location.getY() + " " + location.getZ());
        }
    }
}
