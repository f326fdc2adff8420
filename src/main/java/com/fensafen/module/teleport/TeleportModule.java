/*
 * Wires the teleport feature into the plugin under the id "teleport-engine". On enable it reads
 * TeleportConfig, creates one TeleportEngine, and registers the listener and four commands that
 * share that engine. On disable it shuts the engine down and drops it.
 */
package com.fensafen.module.teleport;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.teleport.command.RtpCommand;
import com.fensafen.module.teleport.command.TpaAcceptCommand;
import com.fensafen.module.teleport.command.TpaCommand;
import com.fensafen.module.teleport.command.TpaDenyCommand;

public final class TeleportModule extends AbstractModule {

    private final FensaFenPlugin plugin;
    private TeleportEngine engine;

    public TeleportModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "teleport-engine";
    }

    /**
     * Null before enable and after disable.
     */
    public TeleportEngine engine() {
        return engine;
    }

    @Override
    protected void onEnable() {
        // The configuration is read at each enable, so edited values take effect only after the
        // module is enabled again.
        TeleportConfig config = TeleportConfig.from(plugin.getConfig());
        engine = new TeleportEngine(plugin, config);

        registerListener(new TeleportListener(engine));
        registerCommand(new TpaCommand(plugin, engine));
        registerCommand(new TpaAcceptCommand(plugin, engine));
        registerCommand(new TpaDenyCommand(plugin, engine));
        registerCommand(new RtpCommand(plugin, engine));
    }

    @Override
    protected void onDisable() {
        // The null check covers a disable without a completed enable.
        if (engine != null) {
            engine.shutdown();
        }
        engine = null;
    }
}
