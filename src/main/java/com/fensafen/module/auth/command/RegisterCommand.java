/*
 * Handles /register for players who are still waiting to authenticate. After local checks on the
 * argument count and matching passwords, it chains async steps: it checks that no account exists
 * for the name, checks the per-IP account limit, hashes the password with BCrypt and creates the
 * account. Only then does it finish authentication on the server thread. Any failed step sends one
 * message and ends the chain.
 */
package com.fensafen.module.auth.command;

import com.fensafen.FensaFenPlugin;
import com.fensafen.command.BaseCommand;
import com.fensafen.lib.jbcrypt.BCrypt;
import com.fensafen.module.auth.HybridAuthConfig;
import com.fensafen.module.auth.service.AuthService;

import java.util.Collections;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RegisterCommand extends BaseCommand {

    private final FensaFenPlugin plugin;
    private final HybridAuthConfig config;
    private final AuthService authService;

    public RegisterCommand(FensaFenPlugin plugin, HybridAuthConfig config, AuthService authService) {
        super(plugin, "register", "Register an auth account", "/register <password> <confirmPassword>", Collections.emptyList());
        this.plugin = plugin;
        this.config = config;
        this.authService = authService;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("auth.command-player-only"));
            return true;
        }

        if (!authService.isAwaitingAuth(player.getUniqueId())) {
            player.sendMessage(plugin.messages().get("auth.already-authenticated"));
            return true;
        }

        if (args.length != 2) {
            player.sendMessage(plugin.messages().get("auth.usage-register"));
            return true;
        }

        String password = args[0];
        String confirm = args[1];
        // The confirmation check is done locally, so a typo costs no database lookup.
        if (!password.equals(confirm)) {
            player.sendMessage(plugin.messages().get("auth.passwords-do-not-match"));
            return true;
        }

        String ip = authService.resolveIp(player);
        // Each stage starts only from the success branch of the stage before it, so a failed stage
        // does not run the later ones.
        authService.findAccount(player.getName()).thenAccept(account -> {
            if (account.isPresent()) {
                sendSync(player, "auth.account-already-exists");
                return;
            }

            authService.countAccountsByIp(ip).thenAccept(count -> {
                // The limit counts existing accounts, so with the default of 2 an IP that has one
                // account may register one more, and an IP with two is refused.
                if (count >= config.maxAccountsPerIp()) {
                    sendSync(player, "auth.too-many-accounts-ip");
                    return;
                }

                // Cost factor 12 means 2^12 BCrypt rounds. The hash is computed in the count
                // callback rather than inside execute.
                String hash = BCrypt.hashpw(password, BCrypt.gensalt(12));
                authService.createAccount(player.getName(), hash, ip).thenAccept(created -> {
                    // A false result from createAccount is reported with the same already-exists
                    // message as the earlier lookup.
                    if (!created) {
                        sendSync(player, "auth.account-already-exists");
                        return;
                    }

                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (!player.isOnline()) {
                            return;
                        }
                        authService.finishAuthentication(player, ip);
                        player.sendMessage(plugin.messages().get("auth.register-success"));
                    });
                });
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
