/*
 * Forwards each player quit to the voice server's removePlayer, so that player's token, bound
 * address and cached position are no longer used for routing.
 */
package com.fensafen.module.voice;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class VoiceListener implements Listener {

    private final ProximityVoiceServer server;

    public VoiceListener(ProximityVoiceServer server) {
        this.server = server;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        server.removePlayer(event.getPlayer().getUniqueId());
    }
}
