// Stand-in for the Paper server API (not the real server).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {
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
}
