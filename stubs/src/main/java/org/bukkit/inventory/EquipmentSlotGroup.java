// Stand-in for the Paper server API (not the real server): the slots where a modifier applies.
package org.bukkit.inventory;

public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");

    private final String name;

    private EquipmentSlotGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
