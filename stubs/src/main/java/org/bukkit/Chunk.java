// Stand-in for the Paper server API (not the real server): a chunk of a world, an object with no terrain.
package org.bukkit;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }

    /** The world's entities standing in this chunk. */
    public org.bukkit.entity.Entity[] getEntities() {
        return world.getEntities().stream().filter(entity -> entity.isValid()
                && entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(org.bukkit.entity.Entity[]::new);
    }

    /** Unloads the chunk; it stays generated. */
    public boolean unload(boolean save) {
        return world.unloadChunk(x, z);
    }
}
