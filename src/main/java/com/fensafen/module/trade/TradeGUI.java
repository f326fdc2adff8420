/*
 * Models one two-party trade session as a 54-slot chest inventory whose holder is the object
 * itself. Event code recognises a trade view by casting the top inventory's holder back to this
 * type. Each side has its own 4x4 offer grid and a ready button, and both ready flags are tracked
 * here. The completed and closing flags let TradeManager tell a finished exchange or an
 * in-progress cancellation apart from a player walking away. collectOffer and clearSlots read and
 * empty the grids when items are handed out or refunded.
 */
package com.fensafen.module.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The secure trade inventory.
 *
 * Layout (6 rows / 54 slots):
 *
 *   A-side offer: slots 0-3, 9-12, 18-21, 27-30   (4 columns x 4 rows)
 *   A ready:      slot  48
 *   divider:      slots 4, 13, 22, 31, 39-41 etc.
 *   B ready:      slot  50
 *   B-side offer: slots 5-8, 14-17, 23-26, 32-35
 *
 * Each player can only interact with their own side of the offer grid &
 * their own ready button; both panes for the off-side are locked.
 */
public final class TradeGUI implements InventoryHolder {

    /**
     * One shared parser builds both the window title and every pane's display name.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Raw top-inventory indexes for columns 0-3 of rows 0-3, 16 slots in all; for example, 27 is
     * row 3, column 0.
     */
    public static final Set<Integer> A_SLOTS = Set.of(
            0, 1, 2, 3,
            9, 10, 11, 12,
            18, 19, 20, 21,
            27, 28, 29, 30
    );
    /**
     * Columns 5-8 of the same four rows, so column 4 (slots 4, 13, 22, 31) always separates the
     * two grids.
     */
    public static final Set<Integer> B_SLOTS = Set.of(
            5, 6, 7, 8,
            14, 15, 16, 17,
            23, 24, 25, 26,
            32, 33, 34, 35
    );
    /**
     * Both ready buttons sit in the bottom row (45-53): 48 is row 5, column 3, and 50 is row 5,
     * column 5.
     */
    public static final int A_READY_SLOT = 48;
    public static final int B_READY_SLOT = 50;

    private final UUID playerA;
    private final UUID playerB;
    /**
     * Names are captured once at construction and are reused for the title, the button labels and
     * the completion messages.
     */
    private final String nameA;
    private final String nameB;

    private final Inventory inventory;

    private boolean readyA;
    private boolean readyB;
    /**
     * completed is set once items have been exchanged, and closing once a cancellation has started
     * refunding; either one stops further cancellation work.
     */
    private boolean completed;
    private boolean closing;

    public TradeGUI(Player a, Player b) {
        this.playerA = a.getUniqueId();
        this.playerB = b.getUniqueId();
        this.nameA = a.getName();
        this.nameB = b.getName();

        // Passing this as the holder is what lets getHolder() instanceof TradeGUI identify trade
        // views in the click, drag and close handlers.
        this.inventory = Bukkit.createInventory(this, 54,
                MINI.deserialize("<dark_gray>Trade: <white>" + nameA + " <gray>⇄ <white>" + nameB));

        // Must run after the inventory field is assigned, since it writes directly into that
        // inventory.
        buildChrome();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public UUID playerA() {
        return playerA;
    }

    public UUID playerB() {
        return playerB;
    }

    public String nameA() {
        return nameA;
    }

    public String nameB() {
        return nameB;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        this.completed = true;
    }

    public boolean isClosing() {
        return closing;
    }

    public void markClosing() {
        this.closing = true;
    }

    public boolean isPartyMember(UUID uuid) {
        return playerA.equals(uuid) || playerB.equals(uuid);
    }

    /**
     * Outsiders get an empty set, so contains() is false for every slot and they can edit nothing.
     */
    public Set<Integer> inputSlotsFor(UUID uuid) {
        if (playerA.equals(uuid)) return A_SLOTS;
        if (playerB.equals(uuid)) return B_SLOTS;
        return Set.of();
    }

    /**
     * Returns -1 for anyone else, which is outside 0-53 and so never equals a clicked grid slot.
     */
    public int readySlotFor(UUID uuid) {
        if (playerA.equals(uuid)) return A_READY_SLOT;
        if (playerB.equals(uuid)) return B_READY_SLOT;
        return -1;
    }

    public boolean bothReady() {
        return readyA && readyB;
    }

    /**
     * Updates the flag and redraws only that side's button; a UUID belonging to neither party
     * changes nothing.
     */
    public void setReady(UUID uuid, boolean ready) {
        if (playerA.equals(uuid)) {
            this.readyA = ready;
            inventory.setItem(A_READY_SLOT, readyButton(ready, nameA));
        } else if (playerB.equals(uuid)) {
            this.readyB = ready;
            inventory.setItem(B_READY_SLOT, readyButton(ready, nameB));
        }
    }

    public boolean isReady(UUID uuid) {
        // Side A reads readyA; otherwise the result is readyB only when the UUID is side B, and
        // false for anyone else.
        return playerA.equals(uuid) ? readyA : playerB.equals(uuid) && readyB;
    }

    /**
     * Resets both ready flags and switches both buttons back to the "not ready"
     * visual. Called when any input changes.
     */
    public void resetReady() {
        this.readyA = false;
        this.readyB = false;
        inventory.setItem(A_READY_SLOT, readyButton(false, nameA));
        inventory.setItem(B_READY_SLOT, readyButton(false, nameB));
    }

    /**
     * Skips empty and air slots and adds clones, so the returned list stays intact when clearSlots
     * later nulls the same slots.
     */
    public List<ItemStack> collectOffer(Set<Integer> slots) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : slots) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                items.add(item.clone());
            }
        }
        return items;
    }

    /**
     * Nulls every listed slot; callers collect the offer first so the items are not lost.
     */
    public void clearSlots(Set<Integer> slots) {
        for (int slot : slots) {
            inventory.setItem(slot, null);
        }
    }

    /**
     * Every slot that is neither in a grid nor a ready slot gets the black divider pane. For
     * example, slots 4 and 45 receive a pane, while 0 and 48 are skipped.
     */
    private void buildChrome() {
        ItemStack divider = pane(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) {
            boolean editable = A_SLOTS.contains(i) || B_SLOTS.contains(i);
            if (editable || i == A_READY_SLOT || i == B_READY_SLOT) {
                continue;
            }
            inventory.setItem(i, divider);
        }
        inventory.setItem(A_READY_SLOT, readyButton(false, nameA));
        inventory.setItem(B_READY_SLOT, readyButton(false, nameB));
    }

    /**
     * The ready variant is lime and shows the owner's name; the not-ready variant is red with a
     * generic prompt and does not use owner.
     */
    private ItemStack readyButton(boolean ready, String owner) {
        Material material = ready ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
        String label = ready
                ? "<green><bold>READY</bold> <gray>(" + owner + ")"
                : "<red><bold>NOT READY</bold> <gray>(click to ready up)";
        return pane(material, label);
    }

    /**
     * Italic is turned off to override the default styling of custom item names, and white applies
     * only where the markup sets no colour. Meta can be null for some materials, in which case the
     * item is returned without a name.
     */
    private ItemStack pane(Material material, String miniMessageName) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MINI.deserialize(miniMessageName)
                    .decoration(TextDecoration.ITALIC, false)
                    .colorIfAbsent(NamedTextColor.WHITE));
            item.setItemMeta(meta);
        }
        return item;
    }
}
