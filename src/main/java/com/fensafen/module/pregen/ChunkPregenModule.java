package com.fensafen.module.pregen;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.pregen.command.PregenCommand;

/**
 * Chunk pre-generation. Runs a spiral walk over a square starting at the world
 * origin, asynchronously loading and unloading chunks.
 * Pauses automatically when TPS drops below a threshold.
 */
public final class ChunkPregenModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private ChunkPregenManager manager;

    public ChunkPregenModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "pregen-system";
    }

    @Override
    protected void onEnable() {
        // Each enable builds a fresh manager, which re-reads the pregen batch settings from
        // config.
        manager = new ChunkPregenManager(plugin);
        registerCommand(new PregenCommand(plugin, manager));
    }

    @Override
    protected void onDisable() {
        if (manager != null) manager.shutdown();
        // Cleared so a later enable starts from a new manager instead of the shut-down one.
        manager = null;
    }
}
