// Stand-in for the Paper server API (not the real server): a client's click on an entity.
package net.minecraft.network.protocol.game;

public class ServerboundInteractPacket {
    private final int entityId;
    private final Action action;

    public ServerboundInteractPacket(int entityId, Action action) {
        this.entityId = entityId;
        this.action = action;
    }

    public int getEntityId() { return entityId; }
    public Action getAction() { return action; }

    public enum Action {
        INTERACT, ATTACK, INTERACT_AT
    }
}
