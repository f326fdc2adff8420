// Stand-in for the Paper server API (not the real server): a player who may be offline.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    default void setWhitelisted(boolean value) {
        Bukkit.getServer().setWhitelisted(getUniqueId(), value);
    }

    /** Where he last stood when he left; an online player's is where he stands. */
    default Location getLocation() {
        return Bukkit.getServer().lastLocation(getUniqueId());
    }
}
