// Stand-in for the Paper server API (not the real server): a player's chat message, fired off the
// main thread.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private Component message;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    public Component message() { return message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
