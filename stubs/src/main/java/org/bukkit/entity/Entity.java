// Stand-in for the Paper server API (not the real server): an entity held in memory.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class Entity {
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
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isValid() { return !removed; }
    public void remove() { removed = true; }
    public abstract String getName();
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public net.kyori.adventure.text.Component customName() { return customName; }
    public void customName(net.kyori.adventure.text.Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    /** Whether the entity is saved with its chunk; the stand-in saves no chunks. */
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    /** Takes over what the server saves of the entity: here its persistent data. */
    public void loadData(Entity saved) {
        data = saved.data.copy();
    }

    public Server getServer() {
        return org.bukkit.Bukkit.getServer();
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
