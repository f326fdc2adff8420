// Stand-in for the Paper server API (not the real server): the console, which holds every permission.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public Server getServer() { return server; }

    @Override
    public void sendMessage(String message) {
        server.print("[console] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(Server.plain(message));
    }
}
