package com.fensafen.module.discord;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Every string defaults to "" rather than null, so callers test isBlank(). The bot is off by
 * default. The default gateway URL asks for API v10 with JSON encoding, the same version as the
 * default REST base URL.
 */
public record DiscordRelayConfig(
    String authAlertsWebhook,
    String combatLogsWebhook,
    String performanceAlertsWebhook,
    boolean botEnabled,
    String botToken,
    String gatewayUrl,
    String restUrl,
    String chatChannelId,
    String commandChannelId,
    String verifiedRoleId
) {
    public static DiscordRelayConfig from(FileConfiguration config) {
        return new DiscordRelayConfig(
            config.getString("discord-webhooks.auth-alerts", ""),
            config.getString("discord-webhooks.combat-logs", ""),
            config.getString("discord-webhooks.performance-alerts", ""),
            config.getBoolean("discord-bot.enabled", false),
            config.getString("discord-bot.token", ""),
            config.getString("discord-bot.gateway-url", "wss://gateway.discord.gg/?v=10&encoding=json"),
            config.getString("discord-bot.rest-url", "https://discord.com/api/v10"),
            config.getString("discord-bot.chat-channel-id", ""),
            config.getString("discord-bot.command-channel-id", ""),
            config.getString("discord-bot.verified-role-id", "")
        );
    }
}
