// Stand-in for the Paper server API (not the real server): Java object serialization that also
// writes item stacks (as their bytes).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        return obj instanceof ItemStack item ? new Wrapper(item.serializeAsBytes()) : super.replaceObject(obj);
    }

    /** What an item stack is written as. */
    record Wrapper(byte[] bytes) implements Serializable {
    }
}
