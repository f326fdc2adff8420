// Stand-in for the Paper server API (not the real server): 36 storage slots (0-8 the hotbar),
// four armour slots and the off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private static final int STORAGE = 36;
    private static final int OFF_HAND = 40;
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 41, null);
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    public int getHeldItemSlot() { return heldSlot; }
    /**
     * Stores any number without a check, whereas the server rejects slots outside 0 to 8.
     */
    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }

    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(slots, 0, STORAGE);
    }

    public void setStorageContents(ItemStack[] items) {
        // Entries past 36 are ignored here; the server throws for an array longer than the
        // storage.
        for (int i = 0; i < STORAGE; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, STORAGE, STORAGE + 4);
    }

    /** Null empties the armour slots. */
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            setItem(STORAGE + i, items != null && i < items.length ? items[i] : null);
        }
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}
