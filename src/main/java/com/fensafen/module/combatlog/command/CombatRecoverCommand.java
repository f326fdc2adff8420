package com.fensafen.module.combatlog.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.module.combatlog.CombatLogService;

import java.util.Collections;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /combatrecover <player>}: gives an online player back the inventory and armour of his
 * latest combat-log snapshot (see {@link CombatLogService#recoverLatestSnapshot}).
 */
public final class CombatRecoverCommand extends BaseCommand {
    private static final String PERMISSION = "fensafen.admin.combatlog";

    private final FensaFenPlugin plugin;
    private final CombatLogService combatLogService;

    public CombatRecoverCommand(FensaFenPlugin plugin, CombatLogService combatLogService) {
        super(plugin, "combatrecover", "Restore a player's latest combat-log snapshot", "/combatrecover <player>",
                Collections.emptyList());
        this.plugin = plugin;
        this.combatLogService = combatLogService;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(plugin.messages().get("combatlog.no-permission"));
            return true;
        }
        if (args.length != 1) {
            sender.sendMessage(plugin.messages().get("combatlog.recover-usage"));
            return true;
        }
        Player target = plugin.getServer().getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.messages().get("combatlog.player-offline"));
            return true;
        }
        // A failed restore leaves the snapshot stored; it is logged so it can be retried.
        combatLogService.recoverLatestSnapshot(sender, target).exceptionally(ex -> {
            plugin.getLogger().warning("[CombatLog] Snapshot restore for " + target.getName() + " failed: " + ex.getMessage());
            return null;
        });
        return true;
    }
}
