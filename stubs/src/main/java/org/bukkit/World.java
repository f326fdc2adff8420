// Stand-in for the Paper server API (not the real server): a world held in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class World {
    private final String name;
    private final UUID uid;
    /** Blocks that are not air; every other position is air. */
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    /** Inventories of the container blocks, made when first opened and gone with the block. */
    private final Map<Long, Inventory> containers = new ConcurrentHashMap<>();
    private final List<Entity> entities = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile int simulationDistance = 10;

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(key(x, y, z));
            containers.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), type);
        }
    }

    public Inventory containerInventory(int x, int y, int z) {
        return containers.computeIfAbsent(key(x, y, z), k -> new Inventory(null, 27, null));
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int distance) {
        if (distance < 2 || distance > 32) {
            throw new IllegalArgumentException("Simulation distance must be between 2 and 32, but was " + distance);
        }
        simulationDistance = distance;
        Bukkit.getServer().print("[" + name + "] simulation distance: " + distance);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    /** Creates the entity through its (Location) constructor and adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location.clone());
            entities.add(entity);
            Bukkit.getServer().print("[" + name + "] spawned " + entity.getName() + " at " + location.getX()
                    + " " + location.getY() + " " + location.getZ());
            return entity;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), ex);
        }
    }

    /** Particles are only drawn by clients; the stand-in has none, so nothing is shown. */
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, T data) {
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
