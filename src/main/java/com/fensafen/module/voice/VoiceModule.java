/*
 * Hooks the proximity voice relay into the module lifecycle. On enable it binds the UDP server on
 * the configured port (default 25566). The quit listener, the /voice command and a
 * position-refresh task are registered only after that bind succeeds. On disable the server is
 * shut down.
 */
package com.fensafen.module.voice;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.voice.command.VoiceCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class VoiceModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private ProximityVoiceServer server;

    public VoiceModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "proximity-voice";
    }

    @Override
    protected void onEnable() {
        int port = plugin.getConfig().getInt("voice.udp-port", 25566);
        server = new ProximityVoiceServer(plugin, port);
        try {
            server.start();
        } catch (Exception ex) {
            plugin.getLogger().severe("[Voice] Failed to bind UDP " + port
                    + " — proximity voice disabled: " + ex.getMessage());
            // Shut down to close the channel opened before the failed bind, then left null so
            // onDisable skips shutdown, and no listener, command or task is registered.
            server.shutdown();
            server = null;
            return;
        }
        registerListener(new VoiceListener(server));
        registerCommand(new VoiceCommand(plugin, server, port));

        // Refreshes every online player's cached position every 4 ticks, starting after 4, so
        // routing sees positions at most one period old; a player not yet refreshed has no
        // position and is skipped by routing.
        registerTask(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                server.updatePosition(player);
            }
        }, 4L, 4L));
    }

    @Override
    protected void onDisable() {
        if (server != null) server.shutdown();
        // Nulling the field here keeps a later disable from reaching a server that was already
        // shut down.
        server = null;
    }
}
