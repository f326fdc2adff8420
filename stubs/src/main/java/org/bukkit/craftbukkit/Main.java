// Stand-in for the Paper server's main (not the real server): loads the plug-ins from plugins/,
// ticks, and reads console lines from standard input until "stop".
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File plugins = new File(args.length > 0 ? args[0] : "plugins");
        plugins.mkdirs();
        Server server = new Server(plugins, System.out::println);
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
        System.exit(0);
    }
}
