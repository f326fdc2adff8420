// Stand-in for the Paper server API (not the real server): a player's open anvil and what its
// result costs.
package org.bukkit.inventory.view;

import org.bukkit.entity.Player;

public class AnvilView {
    private final Player player;
    private int repairCost;
    private int maximumRepairCost = 40;

    public AnvilView(Player player, int repairCost) {
        this.player = player;
        this.repairCost = repairCost;
    }

    public int getRepairCost() { return repairCost; }
    public void setRepairCost(int repairCost) { this.repairCost = repairCost; }
    public void setMaximumRepairCost(int maximumRepairCost) { this.maximumRepairCost = maximumRepairCost; }
}
