// Stand-in for the Paper server API (not the real server): a crafting recipe.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public interface Recipe {
    ItemStack getResult();

    NamespacedKey getKey();
}
