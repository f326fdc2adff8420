// Stand-in for the Paper server API (not the real server): an item's name, lore and data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public void displayName(Component displayName) { this.displayName = displayName; }
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Writes the name, lore and data, as ItemStack.serializeAsBytes keeps them. */
    public void write(DataOutputStream out) throws IOException {
        // The server's ItemMeta has no write or read method; this layout exists only for this
        // stub's ItemStack.serializeAsBytes.
        out.writeUTF(displayName == null ? "\0" : MiniMessage.miniMessage().serialize(displayName));
        out.writeInt(lore == null ? -1 : lore.size());
        for (Component line : lore == null ? List.<Component>of() : lore) {
            out.writeUTF(MiniMessage.miniMessage().serialize(line));
        }
        data.write(out);
    }

    /** Reads what write wrote. */
    public void read(DataInputStream in) throws IOException {
        String name = in.readUTF();
        displayName = name.equals("\0") ? null : MiniMessage.miniMessage().deserialize(name);
        int lines = in.readInt();
        lore = lines < 0 ? null : new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            lore.add(MiniMessage.miniMessage().deserialize(in.readUTF()));
        }
        data.read(in);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(meta.displayName, displayName)
                && Objects.equals(meta.lore, lore) && meta.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }
}
