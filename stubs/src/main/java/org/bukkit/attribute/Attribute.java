// Stand-in for the Paper server API (not the real server): the attributes a player has, with
// their default base values.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20.0), ATTACK_DAMAGE(1.0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
