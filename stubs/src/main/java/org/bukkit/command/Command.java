// Stand-in for the Paper server API (not the real server): a command with its labels.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    /** Kept for the command's own checks; the server does not test it before execute. */
    private String permission;
    private CommandMap commandMap;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public void setPermission(String permission) { this.permission = permission; }

    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (commandMap != map) {
            return false;
        }
        commandMap = null;
        return true;
    }

}
