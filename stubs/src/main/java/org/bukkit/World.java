// Stand-in for the Paper server API (not the real server): a world held in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final UUID uid;
    /** Blocks that are set; every other position is air, or the floor at its height. */
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    /** A flat layer of this material at floorY under every column, unless a block there is set. */
    private volatile Material floor;
    private volatile int floorY;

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
        return CompletableFuture.completedFuture(new Chunk(this, x, z));
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        return new Item(location.clone(), item.clone());
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == Material.AIR && (floor == null || y != floorY)) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), type);
        }
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
