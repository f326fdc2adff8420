// Stand-in for the Paper server API (not the real server): an entity held in memory.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

public abstract class Entity {
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger();
    private final int entityId = ENTITY_IDS.incrementAndGet();
    private final UUID uniqueId;
    protected Location location;
    private boolean removed;
    private PersistentDataContainer data = new PersistentDataContainer();
    private net.kyori.adventure.text.Component customName;
    private boolean customNameVisible;
    private boolean persistent = true;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public int getEntityId() { return entityId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isValid() { return !removed; }
    public void remove() { removed = true; }
    public abstract String getName();
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public void customName(net.kyori.adventure.text.Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    /** Whether the entity is saved with its chunk; the stand-in saves no chunks. */
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    /** Takes over what the server saves of the entity: here its persistent data. */
    public void loadData(Entity saved) {
        data = saved.data.copy();
    }

    /** A player's box, 0.6 wide and 1.8 high, standing at the location. */
    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3,
                location.getX() + 0.3, location.getY() + 1.8, location.getZ() + 0.3);
    }

    public boolean teleport(Location destination) {
        this.location = destination.clone();
        return true;
    }

    /** Completes at once: the stand-in's chunks are always loaded. */
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        return CompletableFuture.completedFuture(teleport(destination));
    }
}
