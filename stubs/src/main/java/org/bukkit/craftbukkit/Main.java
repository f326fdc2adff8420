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

    /** Arguments: [PLUGINS_FOLDER] [--profile-port=N] [--session-port=N]. */
    public static void main(String[] args) throws Exception {
        String folder = "plugins";
        int profilePort = 25580;
        int sessionPort = 25581;
        for (String arg : args) {
            if (arg.startsWith("--profile-port=")) {
                profilePort = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
            } else if (arg.startsWith("--session-port=")) {
                sessionPort = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
            } else {
                folder = arg;
            }
        }
        File plugins = new File(folder);
        plugins.mkdirs();
        AccountServices.start(profilePort, sessionPort);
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
