/*
 * Shows a team leader a three-row chest menu of twenty symbols and a clear button, and turns a
 * click into a stored team logo. open checks the player's cached team and leadership before it
 * builds the menu. The menu keeps that team snapshot, so handleClick can map a slot back to a
 * symbol. It then hands TeamsService either a color-tagged string or null to clear the logo.
 */
package com.fensafen.module.teams.gui;

import com.fensafen.config.MessageService;
import com.fensafen.module.teams.TeamsService;
import com.fensafen.module.teams.model.TeamDetails;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TeamLogoGUI implements InventoryHolder {

    /**
     * A symbol's index in this list is also its inventory slot, so the list must stay below 26
     * entries to avoid the clear button at slot 26; the current twenty fill slots 0 to 19.
     */
    public static final List<String> SYMBOLS = List.of(
            "⚔", "☠", "★", "♜", "♚", "☄", "✦", "❂", "☫", "☢",
            "☣", "☯", "☘", "☼", "☾", "♕", "♘", "♤", "♡", "♦"
    );

    private static final int CLEAR_SLOT = 26; // barrier at bottom-right, no symbol overlap

    private final TeamsService teamsService;
    private final TeamDetails team;
    private final Inventory inventory;

    private TeamLogoGUI(TeamsService teamsService, TeamDetails team) {
        this.teamsService = teamsService;
        this.team = team;
        // The GUI registers itself as holder of the 27-slot inventory, so the inventory leads back
        // to this object and its team, and 26 is the last slot.
        this.inventory = Bukkit.createInventory(this, 27,
                Component.text("✦ Team Logo Selector", NamedTextColor.GOLD));

        // The team color is looked up once here, so the tint of the items stays as it was when the
        // menu opened.
        NamedTextColor color = teamsService.colorOf(team);
        for (int i = 0; i < SYMBOLS.size(); i++) {
            inventory.setItem(i, symbolItem(SYMBOLS.get(i), color));
        }
        inventory.setItem(CLEAR_SLOT, clearItem());
    }

    public static void open(Player player, TeamsService teamsService, MessageService messages) {
        Optional<TeamDetails> teamOpt = teamsService.cachedTeamByPlayer(player.getUniqueId());
        if (teamOpt.isEmpty()) {
            player.sendMessage(messages.get("teams.not-in-team"));
            return;
        }
        // Only the leader may change the logo; other members get the leader-only message and no
        // menu.
        if (!teamOpt.get().isLeader(player.getUniqueId())) {
            player.sendMessage(messages.get("teams.leader-only"));
            return;
        }
        player.openInventory(new TeamLogoGUI(teamsService, teamOpt.get()).getInventory());
    }

    /**
     * Slot 26 clears the logo by passing null, and slots 0 to 19 set a symbol. Any other slot,
     * such as 20 to 25 or a negative value, does nothing and leaves the menu open.
     */
    public void handleClick(Player player, int slot) {
        if (slot == CLEAR_SLOT) {
            teamsService.setTeamLogo(player, null);
            player.closeInventory();
            return;
        }
        if (slot >= 0 && slot < SYMBOLS.size()) {
            String symbol = SYMBOLS.get(slot);
            // The team is looked up again by id so that a color changed since the menu opened is
            // used. The snapshot taken in open is the fallback when the cache has no entry.
            NamedTextColor color = teamsService.colorOf(teamsService.cachedTeamById(team.team().teamId()).orElse(team));
            // The symbol is wrapped in a tag pair named by the color's string form, so slot 0 with
            // a color that prints as gold stores <gold>⚔</gold>.
            teamsService.setTeamLogo(player, "<" + color + ">" + symbol + "</" + color + ">");
            player.closeInventory();
        }
    }

    private ItemStack symbolItem(String symbol, NamedTextColor color) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        // Italic is switched off because item names and lore otherwise render in italics by
        // default.
        meta.displayName(Component.text(symbol, color).decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text("Click to set as your team logo", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack clearItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Clear logo", NamedTextColor.RED)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text("Revert to the [TeamName] bracket", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
