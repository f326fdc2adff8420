// Stand-in for the Paper server API (not the real server): an item stack lying in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack itemStack;

    public Item(Location location, ItemStack itemStack) {
        super(UUID.randomUUID(), location);
        this.itemStack = itemStack;
    }

    @Override public String getName() { return "Item"; }
}
