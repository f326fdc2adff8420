package com.fensafen.command;

import com.fensafen.FensaFenPlugin;

import java.util.List;

import org.bukkit.command.Command;

/**
 * Base for the plug-in's commands. They are registered at runtime through
 * {@link CommandRegistrar} rather than declared in plugin.yml; subclasses implement execute.
 */
public abstract class BaseCommand extends Command {

    /**
     * The plugin is not kept here; subclasses that need it keep their own reference.
     */
    protected BaseCommand(FensaFenPlugin plugin, String name, String description, String usage, List<String> aliases) {
        super(name, description, usage, aliases);
    }
}
