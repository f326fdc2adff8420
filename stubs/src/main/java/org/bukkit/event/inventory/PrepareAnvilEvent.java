// Stand-in for the Paper server API (not the real server): an anvil has worked out its result.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends Event {
    private final AnvilView view;
    private ItemStack result;

    public PrepareAnvilEvent(AnvilView view, ItemStack result) {
        this.view = view;
        this.result = result;
    }

    public AnvilView getView() { return view; }
    /** Null when the anvil has no result. */
    public ItemStack getResult() { return result; }
}
