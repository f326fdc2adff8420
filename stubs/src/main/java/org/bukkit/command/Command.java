// Stand-in for the Paper server API (not the real server): a command with its labels.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String label;
    private String description;
    private String usageMessage;
    private List<String> aliases;
    private String permission;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage;
        return this;
    }

    public Command setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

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

    public boolean isRegistered() {
        return commandMap != null;
    }
}
