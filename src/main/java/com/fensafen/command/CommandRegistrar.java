/*
 * Adds and removes commands at runtime through the server's command map, which is reached by
 * reflection. The constructor reads the server's private commandMap field and opens
 * SimpleCommandMap's knownCommands field, and throws IllegalStateException if either cannot be
 * read. register adds a command under the plugin's lower-cased name as the fallback prefix.
 * unregister detaches the command and then strips every remaining label that still points to it.
 */
package com.fensafen.command;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;

public final class CommandRegistrar {
    private final Plugin plugin;
    private final CommandMap commandMap;
    private final Field knownCommandsField;

    public CommandRegistrar(Plugin plugin) {
        this.plugin = plugin;
        try {
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            this.commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());
            this.knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            this.knownCommandsField.setAccessible(true);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Failed to access Bukkit command map", ex);
        }
    }

    public void register(Command command) {
        // The lower-cased plugin name is the fallback prefix, so the command also answers to a
        // prefix:name label.
        commandMap.register(plugin.getName().toLowerCase(), command);
    }

    public void unregister(Command command) {
        // Detaching alone leaves labels in knownCommands; the removeIf below deletes every key,
        // including names, aliases and prefixed labels, whose value is this command.
        command.unregister(commandMap);
        try {
            Map<String, Command> known = (Map<String, Command>) knownCommandsField.get(commandMap);
            known.entrySet().removeIf(entry -> entry.getValue().equals(command));
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to fully unregister command: " + command.getName(), ex);
        }
    }
}
