// Stand-in for the Paper server API (not the real server): the enchantments the plug-in reads.
package org.bukkit.enchantments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new ConcurrentHashMap<>();

    public static final Enchantment SHARPNESS = new Enchantment("sharpness");

    private final NamespacedKey key;

    private Enchantment(String name) {
        this.key = NamespacedKey.fromString(name);
        BY_KEY.put(key, this);
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** Null when no enchantment has that key. */
    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
