/*
 * Keeps a player's masked state (real location, inventory contents, armor, off-hand item,
 * experience and level) in one YAML file in the plugin data folder so that it can be restored
 * later. Each public method reloads the whole file, works on one entry under players.<lowercased
 * name>, and for writes saves the whole file back. The three public methods are synchronized on
 * the store, so their read-modify-write cycles do not interleave on one instance. Write failures
 * are logged as warnings instead of being thrown.
 */
package com.fensafen.module.auth.storage;

import com.fensafen.module.auth.model.MaskedPlayerState;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class PendingStateStore {

    private final Plugin plugin;
    /**
     * The path is fixed at construction, and the file need not exist yet: Bukkit's
     * loadConfiguration yields an empty configuration for a missing file, and the first save
     * creates it.
     */
    private final File file;

    public PendingStateStore(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "pending-auth-state.yml");
    }

    /**
     * Overwrites this player's keys and leaves the other players' entries as they were. The
     * location is split into a world name and five numeric keys, and load rebuilds a Location from
     * them.
     */
    public synchronized void save(String playerName, MaskedPlayerState state) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Lowercasing makes "Steve" and "steve" share one entry in save, load and remove.
        String base = "players." + playerName.toLowerCase();
        yaml.set(base + ".world", state.realLocation().getWorld().getName());
        yaml.set(base + ".x", state.realLocation().getX());
        yaml.set(base + ".y", state.realLocation().getY());
        yaml.set(base + ".z", state.realLocation().getZ());
        yaml.set(base + ".yaw", state.realLocation().getYaw());
        yaml.set(base + ".pitch", state.realLocation().getPitch());
        yaml.set(base + ".contents", state.contents());
        yaml.set(base + ".armor", state.armor());
        yaml.set(base + ".offhand", state.offHand());
        yaml.set(base + ".exp", state.exp());
        yaml.set(base + ".level", state.level());
        saveYaml(yaml);
    }

    /**
     * Returns empty when no section exists for the lowercased name. Keys missing inside a present
     * section read as 0 or null instead of failing.
     */
    public synchronized Optional<MaskedPlayerState> load(String playerName) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String base = "players." + playerName.toLowerCase();
        ConfigurationSection section = yaml.getConfigurationSection(base);
        if (section == null) {
            return Optional.empty();
        }
        World world = Bukkit.getWorld(section.getString("world", "world"));
        // If the stored world name (or the default "world") is not loaded, the first loaded world
        // is used, so the coordinates may be applied in a different world.
        if (world == null) {
            world = Bukkit.getWorlds().get(0);
        }
        Location location = new Location(world,
            section.getDouble("x"),
            section.getDouble("y"),
            section.getDouble("z"),
            (float) section.getDouble("yaw"),
            (float) section.getDouble("pitch")
        );
        // 41 and 4 are only the minimum array lengths; readItems uses them as the whole size when
        // the key is missing or of an unexpected type.
        ItemStack[] contents = readItems(section, "contents", 41);
        ItemStack[] armor = readItems(section, "armor", 4);
        ItemStack offHand = section.getItemStack("offhand");
        // Stored as a double in YAML and narrowed back to float here.
        float exp = (float) section.getDouble("exp");
        int level = section.getInt("level");
        return Optional.of(new MaskedPlayerState(location, contents, armor, offHand, exp, level));
    }

    /**
     * Accepts either an ItemStack array, as save sets it, or a List, which is how YAML usually
     * reads a sequence back. For a list, the result is at least sizeFallback long, and any element
     * that is not an ItemStack, such as an empty slot, stays null. For example, a 36-element list
     * with fallback 41 gives 41 slots with 36–40 null, while a 45-element list gives 45 slots.
     */
    private ItemStack[] readItems(ConfigurationSection section, String key, int sizeFallback) {
        Object raw = section.get(key);
        if (raw instanceof ItemStack[] items) {
            return items;
        }
        if (raw instanceof List<?> list) {
            ItemStack[] out = new ItemStack[Math.max(sizeFallback, list.size())];
            for (int i = 0; i < list.size(); i++) {
                Object element = list.get(i);
                if (element instanceof ItemStack stack) {
                    out[i] = stack;
                }
            }
            return out;
        }
        return new ItemStack[sizeFallback];
    }

    public synchronized void remove(String playerName) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Setting the path to null deletes the player's whole subtree. Removing an absent player
        // still rewrites the file.
        yaml.set("players." + playerName.toLowerCase(), null);
        saveYaml(yaml);
    }

    /**
     * Logs and swallows the IOException, so save and remove return normally even when nothing was
     * written.
     */
    private void saveYaml(YamlConfiguration yaml) {
        try {
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save pending auth state: " + ex.getMessage());
        }
    }
}
