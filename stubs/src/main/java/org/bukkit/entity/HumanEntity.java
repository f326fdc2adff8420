// Stand-in for the Paper server API (not the real server): a player's body, with the inventory
// view he has open and the item on his cursor.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    /** The 2x2 crafting grid and its result: the top of the view when no other is open. */
    private final InventoryView ownView = new InventoryView(new Inventory(this, 5, null), this);
    private volatile InventoryView openView = ownView;
    private ItemStack cursor;

    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    /** Also takes over the game mode. */
    @Override
    public void loadData(Entity saved) {
        super.loadData(saved);
        gameMode = ((HumanEntity) saved).gameMode;
    }

    @Override
    public abstract PlayerInventory getInventory();

    public InventoryView getOpenInventory() { return openView; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { this.cursor = item == null || item.isEmpty() ? null : item; }

    /** Closes what is open, then shows the inventory to the player. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(inventory, this);
        if (this instanceof Player player) {
            player.receive("window: " + Server.plain(inventory.title()));
        }
        return openView;
    }

    /**
     * The close event fires while the view is still open; then the item on the cursor goes back
     * to the player's inventory (what does not fit drops at his feet).
     */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == ownView) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView != view) {
            return;
        }
        openView = ownView;
        if (cursor != null) {
            for (ItemStack leftover : getInventory().addItem(cursor).values()) {
                getWorld().dropItemNaturally(getLocation(), leftover);
            }
            cursor = null;
        }
    }
}
