// Stand-in for the Paper server API (not the real server): renders a chat message for one viewer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    static ChatRenderer defaultRenderer() {
        return (source, name, message, viewer) -> Component.text("<").append(name).append(Component.text("> ")).append(message);
    }
}
