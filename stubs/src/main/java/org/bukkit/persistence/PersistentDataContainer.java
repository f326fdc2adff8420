// Stand-in for the Paper server API (not the real server): typed values stored under keys.
package org.bukkit.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type argument is ignored and the value is stored as given, whereas Bukkit converts
        // it through the type and stores its primitive form.
        values.put(key, value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.complexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value stored under the key with another type gives null in this stub, unlike Bukkit,
        // which throws IllegalArgumentException.
        return type.complexType().isInstance(value) ? type.complexType().cast(value) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    /** Writes each key with its value's type (byte, int, long, double or string) and the value. */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey().toString());
            Object value = entry.getValue();
            if (value instanceof Byte b) {
                out.writeChar('B');
                out.writeByte(b);
            } else if (value instanceof Integer i) {
                out.writeChar('I');
                out.writeInt(i);
            } else if (value instanceof Long l) {
                out.writeChar('L');
                out.writeLong(l);
            } else if (value instanceof Double d) {
                out.writeChar('D');
                out.writeDouble(d);
            } else {
                out.writeChar('S');
                out.writeUTF(String.valueOf(value));
            }
        }
    }

    /** Reads what write wrote, replacing the values. */
    public void read(DataInputStream in) throws IOException {
        values.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            values.put(key, switch (in.readChar()) {
                case 'B' -> in.readByte();
                case 'I' -> in.readInt();
                case 'L' -> in.readLong();
                case 'D' -> in.readDouble();
                default -> in.readUTF();
            });
        }
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer container && container.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
