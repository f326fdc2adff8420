// Stand-in for the Paper server API (not the real server): every label, "prefix:label" included,
// maps to its command in knownCommands.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = registerLabel(command.getName(), prefix, command, false);
        for (String alias : command.getAliases()) {
            registerLabel(alias, prefix, command, true);
        }
        command.register(this);
        return registered;
    }

    private boolean registerLabel(String label, String prefix, Command command, boolean alias) {
        String lower = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + lower, command);
        if (alias && knownCommands.containsKey(lower)) {
            return false;
        }
        knownCommands.put(lower, command);
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs the line (without its slash); false when no command has that label. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
