/*
 * Runs the /trade flow: a pending request per target, acceptance that opens one shared TradeGUI
 * for both players, and event handling that limits each player to their own grid and ready button.
 * Sessions end in one of two ways. When both players are ready, executeTrade swaps the offers.
 * When either player closes, quits or goes offline, or the plugin shuts down, endSession returns
 * each offer to its owner. The GUI's completed and closing flags are set before inventories are
 * closed, so the close events those closes trigger only drop session membership.
 */
package com.fensafen.module.trade;

import com.fensafen.FensaFenPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Owns the pending-request table and the active trade sessions for
 * {@code /trade}. All inventory ownership decisions live here.
 */
public final class TradeManager {

    private final FensaFenPlugin plugin;
    private final long requestTimeoutMillis;

    /** target -> requester (PendingTrade) */
    private final Map<UUID, PendingTrade> requestsByTarget = new ConcurrentHashMap<>();

    /** playerId -> active GUI session (both A and B map to the same GUI) */
    private final Map<UUID, TradeGUI> sessionByPlayer = new ConcurrentHashMap<>();

    public TradeManager(FensaFenPlugin plugin) {
        this.plugin = plugin;
        // The configured seconds are clamped to at least 5 and converted to milliseconds. For
        // example, 2 gives 5000 and the default 60 gives 60000.
        this.requestTimeoutMillis = Math.max(5, plugin.getConfig().getInt("trade.request-timeout-seconds", 60)) * 1000L;
    }

    public void shutdown() {
        // Iterates over a copy because endSession removes entries. Each GUI appears twice (once
        // per player), and the second call returns early on the closing flag.
        for (TradeGUI gui : new ArrayList<>(sessionByPlayer.values())) {
            endSession(gui);
        }
        sessionByPlayer.clear();
        requestsByTarget.clear();
    }

    public void requestTrade(Player requester, Player target) {
        if (requester.getUniqueId().equals(target.getUniqueId())) {
            requester.sendMessage(plugin.messages().get("trade.self"));
            return;
        }
        if (sessionByPlayer.containsKey(requester.getUniqueId())
                || sessionByPlayer.containsKey(target.getUniqueId())) {
            requester.sendMessage(plugin.messages().get("trade.already-trading"));
            return;
        }

        // A target holds at most one pending request, so a newer request from anyone replaces the
        // older one.
        requestsByTarget.put(target.getUniqueId(),
                new PendingTrade(requester.getUniqueId(), System.currentTimeMillis() + requestTimeoutMillis));

        Map<String, String> ph = Map.of("player", requester.getName());
        target.sendMessage(plugin.messages().get("trade.request-received", ph));
        target.sendMessage(plugin.messages().line("trade.request-buttons", ph));
        requester.sendMessage(plugin.messages().get("trade.request-sent", Map.of("target", target.getName())));
    }

    public void acceptTrade(Player target, String requesterName) {
        // The request is removed before any checks, so it is used up even when it is expired, the
        // requester is offline or the name does not match.
        PendingTrade request = requestsByTarget.remove(target.getUniqueId());
        if (request == null || request.isExpired()) {
            target.sendMessage(plugin.messages().get("trade.no-request"));
            return;
        }
        Player requester = Bukkit.getPlayer(request.requester);
        // If a name is given and differs from the pending requester's name (case ignored), the
        // same requester-offline message is sent.
        if (requester == null || (requesterName != null && !requester.getName().equalsIgnoreCase(requesterName))) {
            target.sendMessage(plugin.messages().get("trade.requester-offline"));
            return;
        }
        // Checked again because either player may have entered another trade since the request was
        // made.
        if (sessionByPlayer.containsKey(requester.getUniqueId())
                || sessionByPlayer.containsKey(target.getUniqueId())) {
            target.sendMessage(plugin.messages().get("trade.already-trading"));
            return;
        }

        // The requester becomes side A (left grid) and the accepting target becomes side B.
        TradeGUI gui = new TradeGUI(requester, target);
        sessionByPlayer.put(requester.getUniqueId(), gui);
        sessionByPlayer.put(target.getUniqueId(), gui);

        requester.openInventory(gui.getInventory());
        target.openInventory(gui.getInventory());

        playOpen(requester);
        playOpen(target);
    }

    public void handleClick(InventoryClickEvent event) {
        // Only views whose top inventory is a TradeGUI are handled; clicks by anyone outside the
        // two parties are cancelled.
        if (!(event.getView().getTopInventory().getHolder() instanceof TradeGUI gui)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player) || !gui.isPartyMember(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        UUID uuid = player.getUniqueId();
        Set<Integer> ownSlots = gui.inputSlotsFor(uuid);
        int readySlot = gui.readySlotFor(uuid);

        InventoryAction action = event.getAction();
        int topSize = event.getView().getTopInventory().getSize();
        int raw = event.getRawSlot();
        // Raw slots below the top size belong to the trade grid. With a 54-slot top, raw 60 is in
        // the clicker's own inventory.
        boolean topClicked = raw < topSize;

        // Block double-click collecting outright to stop items bridging between halves.
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        // Within the top inventory the clicker's ready slot toggles readiness and their own grid
        // is editable. Every other top slot is cancelled, including dividers, the other player's
        // grid and the other player's button.
        if (topClicked) {
            if (raw == readySlot) {
                event.setCancelled(true);
                toggleReady(gui, player);
                return;
            }
            if (ownSlots.contains(raw)) {
                // Any edit to a grid clears both ready flags, so both players must confirm again
                // after a change; the click itself is not cancelled.
                gui.resetReady();
                return;
            }
            event.setCancelled(true);
            return;
        }

        // Clicks in the player's own bottom inventory.
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // Shift-click would move items into a top slot of the server's choosing, possibly
            // outside the player's own grid, so it is refused.
            event.setCancelled(true);
            player.sendActionBar(plugin.messages().line("trade.shift-blocked"));
            return;
        }
        // Plain pickup/drop in the bottom inventory is fine.
    }

    public void handleDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof TradeGUI gui)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player) || !gui.isPartyMember(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        Set<Integer> ownSlots = gui.inputSlotsFor(player.getUniqueId());
        int topSize = event.getView().getTopInventory().getSize();
        boolean touchedOwnTop = false;

        // A drag is all-or-nothing: touching any top slot outside the player's grid cancels the
        // whole drag. For example, a drag over slots 2 and 5 from side A fails because 5 is B's.
        for (int raw : event.getRawSlots()) {
            if (raw < topSize) {
                if (!ownSlots.contains(raw)) {
                    event.setCancelled(true);
                    return;
                }
                touchedOwnTop = true;
            }
        }

        // Drags confined to the bottom inventory leave readiness untouched.
        if (touchedOwnTop) {
            gui.resetReady();
        }
    }

    public void handleClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof TradeGUI gui)) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();

        // Both flag branches only drop this player's mapping, because a finished trade or an
        // in-progress cancellation already handled the items.
        if (gui.isCompleted()) {
            sessionByPlayer.remove(uuid);
            return;
        }
        if (gui.isClosing()) {
            // Refunds already processed; just clear session membership.
            sessionByPlayer.remove(uuid);
            return;
        }
        // Either player just closed the GUI -> cancel the whole trade.
        endSession(gui);
    }

    public void handleQuit(Player player) {
        TradeGUI gui = sessionByPlayer.get(player.getUniqueId());
        if (gui == null || gui.isCompleted()) {
            return;
        }
        // Quitting mid-trade cancels the session and refunds both offers; a completed trade is
        // ignored.
        endSession(gui);
    }

    private void toggleReady(TradeGUI gui, Player player) {
        boolean nowReady = !gui.isReady(player.getUniqueId());
        gui.setReady(player.getUniqueId(), nowReady);
        // The click sound's pitch is higher (1.4) when readying up and lower (0.8) when
        // un-readying.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.MASTER, 0.5f, nowReady ? 1.4f : 0.8f);

        // The trade fires only on the click that makes the second player ready, never on an
        // un-ready toggle.
        if (nowReady && gui.bothReady()) {
            executeTrade(gui);
        }
    }

    private void executeTrade(TradeGUI gui) {
        Player a = Bukkit.getPlayer(gui.playerA());
        Player b = Bukkit.getPlayer(gui.playerB());
        // If either party is gone, the trade is cancelled and refunded instead of executed.
        if (a == null || b == null || !a.isOnline() || !b.isOnline()) {
            endSession(gui);
            return;
        }

        List<ItemStack> offerA = gui.collectOffer(TradeGUI.A_SLOTS);
        List<ItemStack> offerB = gui.collectOffer(TradeGUI.B_SLOTS);

        // Marked completed before closeInventory, so the resulting close events take the completed
        // branch rather than cancelling and refunding.
        gui.markCompleted();
        gui.clearSlots(TradeGUI.A_SLOTS);
        gui.clearSlots(TradeGUI.B_SLOTS);

        // Each player receives the other side's offer; whatever doesn't fit is dropped at their
        // feet.
        giveItems(a, offerB);
        giveItems(b, offerA);

        a.closeInventory();
        b.closeInventory();

        sessionByPlayer.remove(gui.playerA());
        sessionByPlayer.remove(gui.playerB());

        a.sendMessage(plugin.messages().get("trade.completed", Map.of("player", gui.nameB())));
        b.sendMessage(plugin.messages().get("trade.completed", Map.of("player", gui.nameA())));
        playSuccess(a);
        playSuccess(b);
    }

    private void endSession(TradeGUI gui) {
        // Returning early on either flag means each session is cancelled at most once, even when
        // several events trigger this method.
        if (gui.isCompleted() || gui.isClosing()) {
            return;
        }
        // Set before closing inventories, so the close events fired below see isClosing and do not
        // start a second refund.
        gui.markClosing();

        Player a = Bukkit.getPlayer(gui.playerA());
        Player b = Bukkit.getPlayer(gui.playerB());

        List<ItemStack> offerA = gui.collectOffer(TradeGUI.A_SLOTS);
        List<ItemStack> offerB = gui.collectOffer(TradeGUI.B_SLOTS);
        gui.clearSlots(TradeGUI.A_SLOTS);
        gui.clearSlots(TradeGUI.B_SLOTS);

        // Each offer returns to the player who placed it.
        refund(gui.playerA(), offerA);
        refund(gui.playerB(), offerB);

        // Closes a player's view only if it is still showing this trade, so another inventory they
        // have open is left alone.
        if (a != null && a.getOpenInventory().getTopInventory().getHolder() == gui) {
            a.closeInventory();
        }
        if (b != null && b.getOpenInventory().getTopInventory().getHolder() == gui) {
            b.closeInventory();
        }

        sessionByPlayer.remove(gui.playerA());
        sessionByPlayer.remove(gui.playerB());

        if (a != null) a.sendMessage(plugin.messages().get("trade.cancelled"));
        if (b != null) b.sendMessage(plugin.messages().get("trade.cancelled"));
    }

    private void refund(UUID uuid, List<ItemStack> items) {
        if (items.isEmpty()) {
            return;
        }
        Player player = Bukkit.getPlayer(uuid);
        // An online owner gets the items directly; otherwise they are dropped at the player's last
        // recorded location, if one exists.
        if (player != null && player.isOnline()) {
            giveItems(player, items);
        } else {
            // Drop at last known location.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            Location last = offline.getLocation();
            if (last != null && last.getWorld() != null) {
                for (ItemStack item : items) {
                    last.getWorld().dropItemNaturally(last, item);
                }
            }
        }
    }

    private void giveItems(Player player, List<ItemStack> items) {
        if (items.isEmpty()) return;
        // addItem returns the stacks that did not fit, keyed by argument index; each of these is
        // dropped naturally at the player's location.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(items.toArray(new ItemStack[0]));
        for (ItemStack leftover : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    private void playOpen(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_ENDER_CHEST_OPEN, SoundCategory.MASTER, 0.6f, 1.2f);
    }

    private void playSuccess(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.MASTER, 0.7f, 1.4f);
    }

    /**
     * expiresAt is an absolute epoch-millisecond time; a request is expired only once the current
     * time is strictly past it.
     */
    private record PendingTrade(UUID requester, long expiresAt) {
        private boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }
}
