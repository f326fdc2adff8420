// Stand-in for the Paper server's plug-in manager (not the real server): enables plug-ins and runs
// events through the @EventHandler methods of registered listeners, by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Enabling " + plugin.getName());
        // Enabling here only sets the plug-in's flag and runs onEnable, while Bukkit's plug-in
        // loader also fires a PluginEnableEvent.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error enabling " + plugin.getName(), ex);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error disabling " + plugin.getName(), ex);
        }
        // This stub cancels only the plug-in's tasks and event handlers, while Bukkit also fires a
        // PluginDisableEvent and unregisters the plug-in's services and its plugin-message
        // channels.
        server.getScheduler().cancelTasks(plugin);
        registrations.removeIf(registration -> registration.plugin == plugin);
    }

    /** Finds the listener's @EventHandler methods: one event parameter each. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled, while Bukkit throws
        // IllegalPluginAccessException when a disabled plug-in registers a listener.
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                registrations.add(new Registration(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
    }

    public void unregisterAll(Listener listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    /** Runs the handlers for this event from LOWEST to MONITOR, honouring ignoreCancelled. */
    public void callEvent(Event event) {
        // There is no thread check, while Bukkit throws IllegalStateException when an asynchronous
        // event is fired on the main thread or a synchronous one is fired off it.
        List<Registration> matching = new ArrayList<>();
        for (Registration registration : registrations) {
            if (registration.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(registration);
            }
        }
        matching.sort(Comparator.comparing(registration -> registration.priority));
        for (Registration registration : matching) {
            if (registration.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (InvocationTargetException ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + registration.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private record Registration(Plugin plugin, Listener listener, Method method, EventPriority priority,
                                boolean ignoreCancelled) {
    }
}
