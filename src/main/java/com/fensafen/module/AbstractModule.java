package com.fensafen.module;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.CommandRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Base for a feature module. Listeners, commands and tasks registered through this class are
 * tracked and undone when the module disables, so onDisable only has to release what the module
 * built itself.
 */
public abstract class AbstractModule {
    private final FensaFenPlugin plugin;
    private final CommandRegistrar registrar;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private boolean enabled;

    protected AbstractModule(FensaFenPlugin plugin, CommandRegistrar registrar) {
        this.plugin = plugin;
        this.registrar = registrar;
    }

    /**
     * Stable id, used for lookups and as the {@code modules.<id>} config switch.
     */
    public abstract String getId();

    protected abstract void onEnable();

    /**
     * Also runs after an onEnable that threw, so it must cope with a partial enable.
     */
    protected void onDisable() {
    }

    protected void registerListener(Listener listener) {
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        listeners.add(listener);
    }

    protected void registerCommand(Command command) {
        registrar.register(command);
        commands.add(command);
    }

    protected void registerTask(BukkitTask task) {
        tasks.add(task);
    }

    /**
     * Runs onEnable. If it throws, the failure is logged, whatever was registered so far is undone
     * together with onDisable, and the module stays disabled. Does nothing when already enabled.
     */
    public void enable() {
        if (enabled) {
            return;
        }
        try {
            onEnable();
            enabled = true;
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Module '" + getId() + "' failed to enable", ex);
            tearDown();
        }
    }

    /**
     * Runs onDisable, then unregisters the module's listeners and commands and cancels its tasks.
     * Does nothing when not enabled.
     */
    public void disable() {
        if (!enabled) {
            return;
        }
        enabled = false;
        tearDown();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A throwing onDisable is logged, and the registrations are still undone.
     */
    private void tearDown() {
        try {
            onDisable();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Module '" + getId() + "' failed to disable cleanly", ex);
        }
        for (Listener listener : listeners) {
            HandlerList.unregisterAll(listener);
        }
        listeners.clear();
        for (Command command : commands) {
            registrar.unregister(command);
        }
        commands.clear();
        for (BukkitTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }
}
