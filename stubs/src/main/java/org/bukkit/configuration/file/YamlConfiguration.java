// Stand-in for the Paper server API (not the real server): YAML files read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** An empty configuration when the file is missing or unreadable, as the server does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.load(file);
            } catch (IOException | RuntimeException ex) {
                System.err.println("Cannot load " + file + ": " + ex);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(new BufferedReader(reader).lines().collect(Collectors.joining("\n")));
        return config;
    }

    @Override
    public void loadFromString(String contents) {
        values.clear();
        Object loaded = new Yaml().load(contents);
        // A top level that is not a map is ignored here and gives an empty configuration. The
        // server rejects it with InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> map) {
            map.forEach((k, v) -> set(String.valueOf(k), revive(v)));
        }
    }

    /** Serialized item stacks (maps with "==") become item stacks again, also inside lists and maps. */
    private static Object revive(Object value) {
        if (value instanceof Map<?, ?> map) {
            // Only item stacks are rebuilt here. The server revives any registered serializable
            // type marked with "==", while here other such maps stay plain maps.
            if (ItemStack.class.getName().equals(map.get("=="))) {
                return ItemStack.deserialize(map);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), revive(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(element -> out.add(revive(element)));
            return out;
        }
        return value;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }
}
