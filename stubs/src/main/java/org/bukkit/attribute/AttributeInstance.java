// Stand-in for the Paper server API (not the real server): an entity's attribute, a base value and
// modifiers keyed by name.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { this.baseValue = value; }

    public AttributeModifier getModifier(NamespacedKey key) {
        return modifiers.get(key);
    }

    public void removeModifier(NamespacedKey key) {
        modifiers.remove(key);
    }

    /** Not saved with the player's data; a key already in use is refused, as the server does. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    /** The base plus the added numbers, then scaled by the scalar modifiers. */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.getOperation() == AttributeModifier.Operation.ADD_NUMBER) {
                value += modifier.getAmount();
            }
        }
        double scaled = value;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.getOperation() == AttributeModifier.Operation.ADD_SCALAR) {
                scaled += value * modifier.getAmount();
            }
        }
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) {
                scaled *= 1.0 + modifier.getAmount();
            }
        }
        return scaled;
    }
}
