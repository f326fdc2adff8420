package com.fensafen.module;

import com.fensafen.BuildConstants;
import com.fensafen.FensaFenPlugin;
import com.fensafen.module.auth.HybridAuthModule;
import com.fensafen.module.bliss.BlissModule;
import com.fensafen.module.combatlog.CombatLogModule;
import com.fensafen.module.discord.DiscordRelayModule;
import com.fensafen.module.explosion.ExplosionRecoveryModule;
import com.fensafen.module.grace.GraceModule;
import com.fensafen.module.lifesteal.LifestealModule;
import com.fensafen.module.performance.PerformanceModule;
import com.fensafen.module.strength.StrengthModule;
import com.fensafen.module.teams.TeamsModule;
import com.fensafen.module.teleport.TeleportModule;
import com.fensafen.module.trade.TradeModule;
import com.fensafen.module.voice.VoiceModule;
import com.fensafen.module.pregen.ChunkPregenModule;
import com.fensafen.module.replay.CombatReplayModule;
import com.fensafen.module.stats.StatsModule;
import com.fensafen.module.tweaks.TweaksModule;
import com.fensafen.module.viewdistance.DynamicViewModule;
import com.fensafen.module.waypoint.WaypointModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Creates the plug-in's modules and enables, disables and reloads them as a group.
 */
public final class ModuleManager {
    private final FensaFenPlugin plugin;
    /**
     * Modules that are neither excluded from the build nor switched off in config, in enabling
     * order.
     */
    private final List<AbstractModule> modules = new ArrayList<>();

    public ModuleManager(FensaFenPlugin plugin) {
        this.plugin = plugin;
        // Written in enabling order: discord-relay, teams-system, auth-system, combat-logger and
        // waypoint-registry come before the rest, because later modules look those up while they
        // enable.
        List<AbstractModule> all = List.of(
                new DiscordRelayModule(plugin),
                new TeamsModule(plugin),
                new HybridAuthModule(plugin),
                new CombatLogModule(plugin),
                new WaypointModule(plugin),
                new GraceModule(plugin),
                new LifestealModule(plugin),
                new StrengthModule(plugin),
                new BlissModule(plugin),
                new TeleportModule(plugin),
                new TradeModule(plugin),
                new VoiceModule(plugin),
                new ChunkPregenModule(plugin),
                new StatsModule(plugin),
                new ExplosionRecoveryModule(plugin),
                new TweaksModule(plugin),
                new DynamicViewModule(plugin),
                new PerformanceModule(plugin),
                new CombatReplayModule(plugin));
        for (AbstractModule module : all) {
            String id = module.getId();
            if (BuildConstants.isModuleExcluded(id) || !plugin.getConfig().getBoolean("modules." + id, true)) {
                continue;
            }
            modules.add(module);
        }
    }

    /**
     * Enables the modules in list order; one that fails to enable stays disabled.
     */
    public void enableAll() {
        for (AbstractModule module : modules) {
            module.enable();
        }
    }

    /**
     * Disables the modules in reverse list order.
     */
    public void disableAll() {
        for (int i = modules.size() - 1; i >= 0; i--) {
            modules.get(i).disable();
        }
    }

    /**
     * Empty when the module is absent, switched off, disabled or not of this type.
     */
    public <T> Optional<T> module(String id, Class<T> type) {
        for (AbstractModule module : modules) {
            if (module.getId().equals(id) && module.isEnabled() && type.isInstance(module)) {
                return Optional.of(type.cast(module));
            }
        }
        return Optional.empty();
    }

    /**
     * Calls reload on each enabled module that is Reloadable. A failure is logged and not counted.
     * Returns how many modules reloaded.
     */
    public int reloadModules() {
        int reloaded = 0;
        for (AbstractModule module : modules) {
            if (!module.isEnabled() || !(module instanceof Reloadable reloadable)) {
                continue;
            }
            try {
                reloadable.reload();
                reloaded++;
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Module '" + module.getId() + "' failed to reload", ex);
            }
        }
        return reloaded;
    }

    /**
     * Ids of the enabled modules, in enabling order.
     */
    public List<String> enabledModuleIds() {
        List<String> ids = new ArrayList<>();
        for (AbstractModule module : modules) {
            if (module.isEnabled()) {
                ids.add(module.getId());
            }
        }
        return ids;
    }
}
