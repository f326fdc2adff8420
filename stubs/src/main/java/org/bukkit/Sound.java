// Stand-in for the Paper server API (not the real server): the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_ENDER_DRAGON_GROWL, ENTITY_EXPERIENCE_ORB_PICKUP
}
