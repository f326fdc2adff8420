// Stand-in for the Paper server API (not the real server): the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_ENDER_DRAGON_GROWL, ENTITY_PLAYER_LEVELUP, ITEM_TOTEM_USE,
    ENTITY_ENDERMAN_TELEPORT, BLOCK_NOTE_BLOCK_BASS, UI_BUTTON_CLICK, BLOCK_ENDER_CHEST_OPEN,
    ENTITY_EXPERIENCE_ORB_PICKUP
}
