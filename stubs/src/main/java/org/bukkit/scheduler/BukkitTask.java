// Stand-in for the Paper server API (not the real server).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
