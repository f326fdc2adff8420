// Stand-in for the Paper server API (not the real server): the kinds of entity a world can spawn.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND(ArmorStand.class), ITEM(Item.class), PLAYER(Player.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
