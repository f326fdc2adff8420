// Stand-in for the Paper server API (not the real server): a world held in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class World {
    private final String name;
    private final UUID uid;
    /** Blocks that are set; every other position is air, or the floor at its height. */
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    /** A flat layer of this material at floorY under every column, unless a block there is set. */
    private volatile Material floor;
    private volatile int floorY;
    /** Generated chunks in the order they were generated, and the keys of the loaded ones. */
    private final Map<Long, Chunk> chunks = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final java.util.Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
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
    /** The default world is the overworld; any other is keyed by its name. */
    public NamespacedKey getKey() { return NamespacedKey.fromString(name.equals("world") ? "overworld" : name.toLowerCase(java.util.Locale.ROOT)); }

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

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), floor != null && y == floorY ? floor : Material.AIR);
    }

    /** Lays a flat floor of the material at height y under every column. */
    public void setFloor(int y, Material type) {
        this.floorY = y;
        this.floor = type;
    }

    /** The highest non-air block of the column, between heights -64 and 319; -64 when none. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = 319; y > -64; y--) {
            if (!typeAt(x, y, z).isAir()) {
                return y;
            }
        }
        return -64;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return getChunkAtAsync(x, z, true);
    }

    /** The item lies in the world as an entity until it is removed. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Item dropped = new Item(location.clone(), item.clone());
        entities.add(dropped);
        Bukkit.getServer().print("[" + name + "] dropped " + item + " at " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
        return dropped;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == Material.AIR && (floor == null || y != floorY)) {
            blocks.remove(key(x, y, z));
            containers.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), type);
        }
        // The players in the world are sent the change (the state id is the material's here).
        for (Player player : getPlayers()) {
            if (player instanceof org.bukkit.craftbukkit.entity.CraftPlayer craft && craft.getHandle().connection != null) {
                craft.getHandle().connection.send(new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(x, y, z, type.ordinal()));
            }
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

    /** The entities spawned in the world, then the players in it. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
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

    /** Spawns an entity of the type, as spawn does with its class. */
    public Entity spawnEntity(Location location, org.bukkit.entity.EntityType type) {
        if (type.getEntityClass() == null || Player.class.isAssignableFrom(type.getEntityClass())
                || type.getEntityClass() == Item.class) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        }
        return spawn(location, type.getEntityClass());
    }

    /** The entities (players included) still in the world within the box around the location that pass the filter. */
    public java.util.Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
                                                          java.util.function.Predicate<? super Entity> filter) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (entity.isValid() && at.getWorld() == this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z
                    && (filter == null || filter.test(entity))) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    /** The particle goes to the world's players, whose clients draw it within 32 blocks. */
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, T data) {
        for (Player player : getPlayers()) {
            player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, data);
        }
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * Loads the chunk, generating it first if asked (a chunk is only an object here); the future
     * completes on the main thread at the next tick, with null for an ungenerated chunk not to be
     * generated.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> {
            long key = chunkKey(x, z);
            Chunk chunk = gen ? chunks.computeIfAbsent(key, k -> new Chunk(this, x, z)) : chunks.get(key);
            if (chunk != null) {
                loadedChunks.add(key);
            }
            future.complete(chunk);
        });
        return future;
    }

    public boolean unloadChunk(int x, int z) {
        return loadedChunks.remove(chunkKey(x, z));
    }

    /** The chunks loaded now, in generation order. */
    public Chunk[] getLoadedChunks() {
        synchronized (chunks) {
            return chunks.entrySet().stream().filter(entry -> loadedChunks.contains(entry.getKey()))
                    .map(Map.Entry::getValue).toArray(Chunk[]::new);
        }
    }

    /** The chunks generated so far, in generation order. */
    public List<Chunk> generatedChunks() {
        synchronized (chunks) {
            return List.copyOf(chunks.values());
        }
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
