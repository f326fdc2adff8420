package com.fensafen.module.replay;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.discord.DiscordRelayModule;
import com.fensafen.module.discord.DiscordRelayService;

import org.bukkit.Bukkit;

/**
 * Records PvP fights and archives each as an {@code .mcpr} replay, posting it to Discord via the relay service.
 *
 * <p>Recording starts when a qualifying PvP hit lands and ends once the fight goes quiet for
 * {@code replay.end-grace-seconds}. Fights shorter than {@code replay.min-fight-seconds} are discarded.</p>
 *
 * <h2>Dependencies</h2>
 * The upload goes through {@link DiscordRelayService}; without the {@code discord-relay} module, recordings are
 * captured but not uploaded.
 */
public final class CombatReplayModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private CombatReplayManager manager;

    public CombatReplayModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "combat-replay";
    }

    @Override
    protected void onEnable() {
        DiscordRelayService relay = plugin.moduleManager()
                .module("discord-relay", DiscordRelayModule.class)
                .map(DiscordRelayModule::relayService)
                .orElse(null);
        if (relay == null) {
            plugin.getLogger().warning("[Replay] Discord relay is unavailable — recordings will be captured but not uploaded.");
        }

        manager = new CombatReplayManager(plugin, relay);
        // The codec is built before the listener and tick task can reach the manager.
        manager.start();

        registerListener(new CombatReplayListener(manager));
        // The tick runs every 20 ticks after a 20-tick delay, about once a second at 20 TPS. Fight
        // end is detected only at that resolution.
        registerTask(Bukkit.getScheduler().runTaskTimer(plugin, manager::tick, 20L, 20L));
    }

    @Override
    protected void onDisable() {
        // manager is null if enable never completed. shutdown detaches handlers and drops
        // unfinished recordings.
        if (manager != null) manager.shutdown();
        manager = null;
    }
}
