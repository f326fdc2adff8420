// Stand-in for the Paper server API (not the real server): slots of item stacks held in memory.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }
    public int getSize() { return slots.length; }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        // Keeps the caller's own stack object, so later changes to that stack show up here; the
        // Paper server stores a copy.
        slots[slot] = item == null || item.isEmpty() ? null : item;
    }

    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    /** Puts the items into free slots, merging into similar stacks up to 64; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            // Fills slots in index order, and an empty slot takes the whole remaining stack even
            // above 64. The server fills similar stacks before empty slots and splits by the
            // material's own maximum stack size.
            for (int slot = 0; slot < storageSize() && item.getAmount() > 0; slot++) {
                ItemStack existing = slots[slot];
                if (existing == null) {
                    slots[slot] = item.clone();
                    item.setAmount(0);
                } else if (existing.isSimilar(item) && existing.getAmount() < 64) {
                    int moved = Math.min(64 - existing.getAmount(), item.getAmount());
                    existing.setAmount(existing.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            if (item.getAmount() > 0) {
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    /** The slots that addItem fills. */
    protected int storageSize() {
        return slots.length;
    }
}
