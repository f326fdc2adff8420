/*
 * Puts the sender's team tag in front of chat messages by replacing the chat renderer. Players
 * without a tag keep whatever renderer is already set.
 */
package com.fensafen.module.teams.listener;

import com.fensafen.module.teams.TeamsService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class TeamsChatListener implements Listener {

    private final TeamsService teamsService;

    public TeamsChatListener(TeamsService teamsService) {
        this.teamsService = teamsService;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // The tag is fetched once per message and captured by the renderer. The renderer is then
        // called for each viewer and gives every one of them the same line.
        Optional<Component> tag = teamsService.teamTag(event.getPlayer().getUniqueId());
        if (tag.isEmpty()) {
            return;
        }

        Component prefix = tag.get().append(Component.space());
        // The rendered line is the tag, a space, the display name, a gray ": " and the message,
        // whose uncolored parts default to white.
        event.renderer((source, sourceDisplayName, message, viewer) ->
                Component.empty()
                        .append(prefix)
                        .append(sourceDisplayName)
                        .append(Component.text(": ", NamedTextColor.GRAY))
                        .append(message.colorIfAbsent(NamedTextColor.WHITE)));
    }
}
