/*
 * Wires the Discord features into the plugin on enable. It reads the settings once, builds the
 * relay and bot services from them, registers the chat bridge listener and the link command
 * against the bot service, and then starts the bot. Disabling shuts the bot down and drops both
 * services, so the accessors return null while the module is off.
 */
package com.fensafen.module.discord;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.discord.command.LinkCommand;
import com.fensafen.module.discord.listener.DiscordChatBridgeListener;

public final class DiscordRelayModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private DiscordRelayService relayService;
    private DiscordBotService botService;

    public DiscordRelayModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "discord-relay";
    }

    @Override
    protected void onEnable() {
        DiscordRelayConfig config = DiscordRelayConfig.from(plugin.getConfig());
        this.relayService = new DiscordRelayService(plugin, config);
        this.botService = new DiscordBotService(plugin, config);
        registerListener(new DiscordChatBridgeListener(botService));
        registerCommand(new LinkCommand(plugin, botService));
        // Started last, after the listener and the command have the instance they use.
        botService.start();
    }

    @Override
    protected void onDisable() {
        // The null check covers a disable that was not preceded by an enable.
        if (botService != null) {
            botService.shutdown();
        }
        this.botService = null;
        this.relayService = null;
    }

    public DiscordRelayService relayService() {
        return relayService;
    }

    public DiscordBotService botService() {
        return botService;
    }
}
