// Stand-in for the Paper server API (not the real server): the server internals that hold the
// network listener.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.network.ServerConnectionListener;

import org.bukkit.Server;

public class MinecraftServer {
    private static volatile MinecraftServer instance;
    private final ServerConnectionListener connection;

    public MinecraftServer(Server server) {
        this.connection = new ServerConnectionListener(server);
        instance = this;
    }

    public static MinecraftServer getServer() {
        return instance;
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.EMPTY;
    }
}
