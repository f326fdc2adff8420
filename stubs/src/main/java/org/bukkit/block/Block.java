// Stand-in for the Paper server API (not the real server): one block of a world's block map.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** A chest's state holds its inventory. */
    public BlockState getState() {
        // Only a chest gives a Container here; on the server, other blocks that hold items, such
        // as barrels and furnaces, also give container states.
        return getType() == Material.CHEST ? new Container(this) : new BlockState(this);
    }

    public BlockData getBlockData() {
        return new BlockData(getType());
    }

    /** The stand-in has no physics, so applyPhysics changes nothing. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        setType(data.getMaterial());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + z) * 31 + world.hashCode();
    }
}
