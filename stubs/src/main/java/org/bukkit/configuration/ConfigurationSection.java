// Stand-in for the Paper server API (not the real server): a section of a configuration, held as
// nested maps addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = null;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The defaults section of the root configuration, or null. */
    protected ConfigurationSection defaults() {
        return root == null ? null : root.defaults();
    }

    public Object get(String key) {
        return get(key, null);
    }

    /**
     * An empty key is looked up here as an entry named "", while the server's get("") returns the
     * section itself.
     */
    public Object get(String key, Object def) {
        Object value = lookup(key);
        if (value != null) {
            return value;
        }
        ConfigurationSection defaults = defaults();
        if (defaults != null && def == null) {
            return defaults.lookup(fullPath(key));
        }
        return def;
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private Object lookup(String key) {
        ConfigurationSection section = this;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.values.get(parts[i]);
            if (!(child instanceof ConfigurationSection childSection)) {
                return null;
            }
            section = childSection;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    public void set(String key, Object value) {
        ConfigurationSection section = this;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.values.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                child = section.createChild(parts[i]);
                section.values.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(last);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = section.createChild(last);
            map.forEach((k, v) -> child.set(String.valueOf(k), v));
            section.values.put(last, child);
        } else {
            section.values.put(last, value);
        }
    }

    private ConfigurationSection createChild(String key) {
        return new ConfigurationSection(root == null ? this : root, fullPath(key));
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public boolean isConfigurationSection(String key) {
        return get(key) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String key) {
        return get(key) instanceof ConfigurationSection section ? section : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null || value instanceof ConfigurationSection ? null : String.valueOf(value);
    }

    public String getString(String key, String def) {
        Object value = get(key, def);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String key) {
        return get(key) instanceof Number number ? number.intValue() : 0;
    }

    public int getInt(String key, int def) {
        return get(key, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String key, long def) {
        return get(key, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String key) {
        return get(key) instanceof Number number ? number.doubleValue() : 0.0;
    }

    public double getDouble(String key, double def) {
        return get(key, def) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String key, boolean def) {
        return get(key, def) instanceof Boolean bool ? bool : def;
    }

    public ItemStack getItemStack(String key) {
        return get(key) instanceof ItemStack item ? item : null;
    }

    public List<?> getList(String key) {
        return get(key) instanceof List<?> list ? list : null;
    }

    /**
     * Any non-null element is kept as its String.valueOf here. The server keeps only strings and
     * primitive wrappers, so nested lists or maps are skipped there.
     */
    public List<String> getStringList(String key) {
        List<String> strings = new ArrayList<>();
        List<?> list = getList(key);
        if (list != null) {
            for (Object item : list) {
                if (item != null) {
                    strings.add(String.valueOf(item));
                }
            }
        }
        return strings;
    }

    /** Plain nested maps for saving; item stacks, also in arrays and lists, as their serialized maps. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection child ? child.toMap() : plain(v)));
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof ItemStack item) {
            return item.serialize();
        }
        if (value instanceof ItemStack[] items) {
            return plain(Arrays.asList(items));
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(element -> out.add(plain(element)));
            return out;
        }
        return value;
    }
}
