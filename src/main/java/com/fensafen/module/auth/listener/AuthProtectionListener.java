package com.fensafen.module.auth.listener;

import com.fensafen.FensaFenPlugin;
import com.fensafen.module.auth.HybridAuthConfig;
import com.fensafen.module.auth.model.AuthDecision;
import com.fensafen.module.auth.service.AuthService;
import com.fensafen.module.discord.DiscordRelayService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Lets a player whose premium session the handshake verified straight in and masks everyone else
 * until /login or /register. While a player awaits authentication, everything he does and all
 * damage to or from him is cancelled, except those two commands and the plug-in's own teleports.
 */
public final class AuthProtectionListener implements Listener {

    /** Command labels an unauthenticated player may use, with or without the plug-in prefix. */
    private static final Set<String> AUTH_COMMANDS = Set.of("login", "register");

    private final FensaFenPlugin plugin;
    private final HybridAuthConfig config;
    private final AuthService authService;
    private final DiscordRelayService relayService;

    public AuthProtectionListener(FensaFenPlugin plugin, HybridAuthConfig config, AuthService authService,
                                  DiscordRelayService relayService) {
        this.plugin = plugin;
        this.config = config;
        this.authService = authService;
        this.relayService = relayService;
    }

    /**
     * LOWEST, so the player is masked before other join handlers see him.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String name = player.getName();
        // The pre-login entries are single-use: each join takes them, whatever it decides, and
        // then starts from a clean auth state.
        Optional<AuthDecision> decision = authService.consumeDecision(name);
        Optional<UUID> verified = authService.consumeVerifiedPremium(name);
        authService.consumePremiumIntent(name);
        authService.clearPlayer(player);

        if (config.hybridMode() && verified.isPresent()) {
            if (verified.get().equals(player.getUniqueId())) {
                authService.markPremiumAuthenticated(player);
                return;
            }
            // A verified premium name under another UUID is not let in without a password.
            if (relayService != null) {
                relayService.relayAuthAlert("Premium identity mismatch", "`" + name + "` was verified as `"
                        + verified.get() + "` but joined as `" + player.getUniqueId() + "`.");
            }
        }

        authService.beginProtectedAuthFlow(player);
        String ip = decision.map(AuthDecision::ipAddress).orElseGet(() -> authService.resolveIp(player));
        authService.hasRecentSession(name, ip).thenCombine(authService.findAccount(name), (recent, account) -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // He may have left or authenticated meanwhile.
                if (!player.isOnline() || !authService.isAwaitingAuth(player.getUniqueId())) {
                    return;
                }
                if (recent) {
                    authService.finishAuthentication(player, ip);
                    player.sendMessage(plugin.messages().get("auth.session-resumed"));
                } else {
                    player.sendMessage(plugin.messages().get(account.isPresent() ? "auth.prompt-login" : "auth.prompt-register"));
                }
            });
            return null;
        });
    }

    /**
     * MONITOR, so the quit is handled after every other handler; the masked state of a player who
     * never authenticated is saved for his next join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        authService.handleUnauthenticatedQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // The mask's teleports to the secure location and back are the plug-in's own.
        if (event instanceof PlayerTeleportEvent teleport && teleport.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) {
            return;
        }
        block(event.getPlayer(), event, false);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        block(event.getPlayer(), event, true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // "/fensafen:login pw" gives "login".
        String label = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (!AUTH_COMMANDS.contains(label.substring(label.indexOf(':') + 1))) {
            block(event.getPlayer(), event, true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        block(event.getPlayer(), event, false);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        block(event.getPlayer(), event, false);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        block(event.getPlayer(), event, false);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        block(event.getPlayer(), event, false);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        block(event.getEntity(), event, false);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        block(event.getWhoClicked(), event, false);
    }

    /**
     * Covers damage to him and, for hits, damage from him.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        block(event.getEntity(), event, false);
        if (event instanceof EntityDamageByEntityEvent hit) {
            block(hit.getDamager(), event, false);
        }
    }

    /**
     * Cancels the event when the entity is a player awaiting authentication; a reminder is sent
     * for what he typed.
     */
    private void block(Entity entity, Cancellable event, boolean remind) {
        if (!(entity instanceof Player player) || !authService.isAwaitingAuth(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        if (remind) {
            player.sendMessage(plugin.messages().get("auth.not-authenticated"));
        }
    }
}
