// Stand-in for the Paper server API (not the real server): the plug-ins' plugin-message channels.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    /** "plugin name|channel" for each channel a plug-in may send on. */
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(plugin.getName() + "|" + channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(plugin.getName() + "|" + channel);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + "|" + channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    /** A client's message on the channel reaches every listener registered for it. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming registration : incoming) {
            if (registration.channel().equals(channel)) {
                registration.listener().onPluginMessageReceived(channel, source, message.clone());
            }
        }
    }
}
