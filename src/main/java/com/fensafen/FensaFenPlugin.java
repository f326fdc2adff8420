package com.fensafen;

import com.fensafen.bridge.ClientBridgeService;
import com.fensafen.cache.CacheLifecycleListener;
import com.fensafen.cache.CacheRegistry;
import com.fensafen.combat.KillAttributionBus;
import com.fensafen.command.CommandRegistrar;
import com.fensafen.config.MessageService;
import com.fensafen.core.AuditLog;
import com.fensafen.core.ShutdownFlushService;
import com.fensafen.database.DatabaseManager;
import com.fensafen.module.ModuleManager;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in entry point. Builds the shared services in dependency order, then hands over to the
 * ModuleManager, which creates and enables the feature modules.
 */
public final class FensaFenPlugin extends JavaPlugin {
    /**
     * Each stays null until onEnable reaches it, so onDisable checks every one it uses.
     */
    private MessageService messages;
    private DatabaseManager database;
    private CommandRegistrar commandRegistrar;
    private CacheRegistry cacheRegistry;
    private KillAttributionBus killAttributionBus;
    private ShutdownFlushService shutdownFlushService;
    private AuditLog auditLog;
    private ClientBridgeService clientBridge;
    private ModuleManager moduleManager;

    @Override
    public void onEnable() {
        // Writing config.yml creates the data folder the SQLite file lives in.
        saveDefaultConfig();
        // saveResource would warn about an existing file, so it only runs when the file is absent.
        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }
        messages = new MessageService(this);

        database = new DatabaseManager(this);
        try {
            database.initialize();
        } catch (RuntimeException ex) {
            getLogger().log(Level.SEVERE, "Failed to initialize the database; disabling FensaFen.", ex);
            database.close();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        commandRegistrar = new CommandRegistrar(this);
        cacheRegistry = new CacheRegistry();
        getServer().getPluginManager().registerEvents(new CacheLifecycleListener(cacheRegistry), this);
        killAttributionBus = new KillAttributionBus(getLogger());
        shutdownFlushService = new ShutdownFlushService(getLogger());
        auditLog = new AuditLog(getDataFolder(), getLogger());
        clientBridge = new ClientBridgeService(this);
        clientBridge.start();

        // Assigned before enableAll, since modules look each other up through moduleManager()
        // while they enable.
        moduleManager = new ModuleManager(this);
        moduleManager.enableAll();
        getLogger().info("Enabled modules: " + String.join(", ", moduleManager.enabledModuleIds()));
    }

    @Override
    public void onDisable() {
        // Modules first, so their own flushes still reach an open database; registered flush tasks
        // run next, and the pool closes last.
        if (moduleManager != null) {
            moduleManager.disableAll();
        }
        if (clientBridge != null) {
            clientBridge.shutdown();
        }
        if (shutdownFlushService != null) {
            shutdownFlushService.flushAll();
        }
        if (database != null) {
            database.close();
        }
    }

    public MessageService messages() {
        return messages;
    }

    public CommandRegistrar commandRegistrar() {
        return commandRegistrar;
    }

    public ModuleManager moduleManager() {
        return moduleManager;
    }

    public DatabaseManager database() {
        return database;
    }

    public KillAttributionBus killAttributionBus() {
        return killAttributionBus;
    }

    public AuditLog auditLog() {
        return auditLog;
    }

    public ShutdownFlushService shutdownFlushService() {
        return shutdownFlushService;
    }

    public ClientBridgeService clientBridge() {
        return clientBridge;
    }

    public CacheRegistry cacheRegistry() {
        return cacheRegistry;
    }
}
