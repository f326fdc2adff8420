// Stand-in for the Paper server API (not the real server): the value types of persistent data.
package org.bukkit.persistence;

public record PersistentDataType<P, C>(Class<C> complexType) {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Double, Double> DOUBLE = new PersistentDataType<>(Double.class);
}
