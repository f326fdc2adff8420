package com.fensafen.module.discord.listener;

import com.fensafen.module.discord.DiscordBotService;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Sends in-game chat to the Discord chat channel. MONITOR with ignoreCancelled means only a message
 * that no other listener cancelled is relayed, as plain text.
 */
public final class DiscordChatBridgeListener implements Listener {
    private final DiscordBotService botService;

    public DiscordChatBridgeListener(DiscordBotService botService) {
        this.botService = botService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        botService.relayMinecraftChat(event.getPlayer().getName(), text);
    }
}
