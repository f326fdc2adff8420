/*
 * Starts and stops the hybrid authentication feature as a module. On enable it reads the settings,
 * builds the auth service, and builds the premium lookup service, which shares the auth service's
 * async executor. It then wires both services, and an optional Discord relay, into the packet
 * injector, listeners, commands and timed tasks through the base class's register methods. On
 * disable it shuts down the injector and then the auth service and clears the fields, so the
 * accessor reports null once the module is off.
 */
package com.fensafen.module.auth;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.auth.command.LoginCommand;
import com.fensafen.module.auth.command.RegisterCommand;
import com.fensafen.module.auth.listener.AuthPreLoginListener;
import com.fensafen.module.auth.listener.AuthProtectionListener;
import com.fensafen.module.auth.netty.NettyPacketInjector;
import com.fensafen.module.auth.netty.PacketAntiCheatService;
import com.fensafen.module.auth.service.AuthService;
import com.fensafen.module.auth.service.MojangPremiumService;
import com.fensafen.module.discord.DiscordRelayModule;
import com.fensafen.module.discord.DiscordRelayService;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public final class HybridAuthModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private HybridAuthConfig config;
    private AuthService authService;
    private MojangPremiumService premiumService;
    private NettyPacketInjector nettyPacketInjector;

    public HybridAuthModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "auth-system";
    }

    /**
     * Returns the live auth service. May be {@code null} if the module is
     * not currently enabled.
     */
    public AuthService authService() {
        return authService;
    }

    @Override
    protected void onEnable() {
        // Settings are read again on each enable, so a disable and enable cycle picks up edited
        // config values.
        this.config = HybridAuthConfig.from(plugin.getConfig());
        this.authService = new AuthService(plugin, plugin.database().authDao(), config);
        // The premium service must be built after the auth service because it runs its work on
        // that service's executor.
        this.premiumService = new MojangPremiumService(plugin.database().authDao(), authService.asyncExecutor(), config.premiumCacheMinutes());

        // The relay is optional: if no discord-relay module is present, null is passed on, and
        // each consumer receives that null.
        DiscordRelayService relayService = plugin.moduleManager().module("discord-relay", DiscordRelayModule.class)
                .map(DiscordRelayModule::relayService)
                .orElse(null);

        PacketAntiCheatService packetAntiCheatService = new PacketAntiCheatService(plugin, relayService);
        this.nettyPacketInjector = new NettyPacketInjector(plugin, authService, packetAntiCheatService, relayService);

        registerListener(packetAntiCheatService);
        registerListener(new AuthPreLoginListener(plugin, config, authService, premiumService, relayService));
        registerListener(new AuthProtectionListener(plugin, config, authService, relayService));
        registerCommand(new LoginCommand(plugin, authService));
        registerCommand(new RegisterCommand(plugin, config, authService));

        // The task returned by start() is registered with the module like the purge task, so it is
        // tracked with the module's other tasks.
        registerTask(nettyPacketInjector.start());

        // Expired sessions are purged off the main thread every 1200 ticks, which is about one
        // minute at the normal 20 ticks per second, starting one interval after enable.
        BukkitTask purgeTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () ->
                plugin.database().authDao().purgeExpiredSessions(System.currentTimeMillis()), 1200L, 1200L);
        registerTask(purgeTask);
    }

    @Override
    protected void onDisable() {
        // The null checks let disable run even if enable never reached these assignments. The
        // injector is shut down before the auth service it was given.
        if (nettyPacketInjector != null) {
            nettyPacketInjector.shutdown();
        }
        if (authService != null) {
            authService.shutdown();
        }
        nettyPacketInjector = null;
        authService = null;
        premiumService = null;
    }
}
