// Stand-in for the Paper server API (not the real server): who runs a command or is sent text.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    Server getServer();

    void sendMessage(String message);

    @Override
    void sendMessage(Component message);
}
