/*
 * Handles /login for players who are still waiting to authenticate. It loads the account by player
 * name asynchronously and compares the password with the stored BCrypt hash. On a match it returns
 * to the server thread to finish authentication; each failure only sends a message and leaves the
 * player waiting.
 */
package com.fensafen.module.auth.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.lib.jbcrypt.BCrypt;
import com.fensafen.module.auth.service.AuthService;

import java.util.Collections;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LoginCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final AuthService authService;

    public LoginCommand(FensaFenPlugin plugin, AuthService authService) {
        super(plugin, "login", "Login to your auth account", "/login <password>", Collections.emptyList());
        this.plugin = plugin;
        this.authService = authService;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("auth.command-player-only"));
            return true;
        }

        // Players who are no longer awaiting auth, such as verified premium players or those
        // already logged in, are turned away before any lookup.
        if (!authService.isAwaitingAuth(player.getUniqueId())) {
            player.sendMessage(plugin.messages().get("auth.already-authenticated"));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(plugin.messages().get("auth.usage-login"));
            return true;
        }

        String password = args[0];
        // The IP is resolved here, before the async lookup, and is captured for use in
        // finishAuthentication.
        String ip = authService.resolveIp(player);
        authService.findAccount(player.getName()).thenAccept(account -> {
            if (account.isEmpty()) {
                sendSync(player, "auth.account-not-found");
                return;
            }

            // A wrong password only sends a message, so the player can simply run /login again.
            if (!BCrypt.checkpw(password, account.get().passwordHash())) {
                sendSync(player, "auth.invalid-password");
                return;
            }

            // Completion is handed back to the server thread, and it is skipped if the player
            // disconnected while the lookup and hash check ran.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                authService.finishAuthentication(player, ip);
                player.sendMessage(plugin.messages().get("auth.login-success"));
            });
        });
        return true;
    }

    /**
     * Sends a configured message on the server thread, and only if the player is still online.
     */
    private void sendSync(Player player, String path) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.sendMessage(plugin.messages().get(path));
            }
        });
    }
}
