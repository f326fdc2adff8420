// Stand-in for the Paper server's main (not the real server): loads the plug-ins from plugins/,
// ticks, and reads console lines from standard input until "stop".
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

public final class Main {
    public static void main(String[] args) throws Exception {
        File plugins = new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : "plugins");
        plugins.mkdirs();
        // The account-profile and session services are always on, so logins never reach the real ones.
        AccountServices.start(Integer.parseInt(option(args, "--profile-port", "25580")),
                Integer.parseInt(option(args, "--session-port", "25581")));
        Server server = new Server(plugins, System.out::println);
        String discordPort = option(args, "--discord-port", null);
        DiscordStandIn discord = discordPort == null ? null : new DiscordStandIn(Integer.parseInt(discordPort),
                Long.parseLong(option(args, "--discord-heartbeat-ms", "41250")), server::print);
        server.loadPlugins();
        server.start();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!console.handle(line)) {
                    break;
                }
            } catch (Exception ex) {
                server.print("[console] " + line + " failed: " + ex);
            }
        }
        server.shutdown();
        if (discord != null) {
            discord.close();
        }
        System.exit(0);
    }

    /** The value after the option's name, or the fallback. */
    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }
}
