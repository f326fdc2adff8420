// Stand-in for the Paper server API (not the real server): reads what BukkitObjectOutputStream wrote,
// item stacks included.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        return obj instanceof BukkitObjectOutputStream.Wrapper wrapper ? ItemStack.deserializeBytes(wrapper.bytes())
                : super.resolveObject(obj);
    }
}
