/*
 * Handles the /voice command: a player gets a fresh proximity voice session token and the UDP port
 * through the voice.session message, and any other sender gets voice.player-only.
 */
package com.fensafen.module.voice.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.voice.ProximityVoiceServer;

import java.util.Collections;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class VoiceCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final ProximityVoiceServer server;
    private final int port;

    public VoiceCommand(FensaFenPlugin plugin, ProximityVoiceServer server, int port) {
        super(plugin, "voice", "Get your proximity voice session token", "/voice", Collections.emptyList());
        this.plugin = plugin;
        this.server = server;
        this.port = port;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (sender instanceof Player player) {
            // Each call replaces the player's earlier token and clears their bound address, so the
            // client must switch to the new token, and the first address it sends from becomes its
            // routing address.
            String token = server.registerSession(player);
            player.sendMessage(plugin.messages().get("voice.session", Map.of(
                    "port", String.valueOf(port),
                    "token", token
            )));
            return true;
        }
        sender.sendMessage(plugin.messages().get("voice.player-only"));
        return true;
    }
}
