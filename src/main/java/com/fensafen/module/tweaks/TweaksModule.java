/*
 * Connects the tweaks listener to the module lifecycle. Enabling builds and registers a fresh
 * listener, disabling closes it to drop its swap cache, and reload passes through to it.
 */
package com.fensafen.module.tweaks;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.AbstractModule;
import com.fensafen.module.Reloadable;

public final class TweaksModule extends AbstractModule implements Reloadable {

    private final FensaFenPlugin plugin;
    private TweaksListener listener;

    public TweaksModule(FensaFenPlugin plugin) {
        super(plugin, plugin.commandRegistrar());
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "tweaks";
    }

    @Override
    protected void onEnable() {
        listener = new TweaksListener(plugin);
        registerListener(listener);
    }

    @Override
    protected void onDisable() {
        // Clearing the field makes a later reload a no-op instead of reaching a closed listener.
        if (listener != null) {
            listener.close();
            listener = null;
        }
    }

    @Override
    public void reload() {
        if (listener != null) listener.reload();
    }
}
