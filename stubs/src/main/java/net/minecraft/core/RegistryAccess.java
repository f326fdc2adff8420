// Stand-in for the Paper server API (not the real server): the server's registries; the
// stand-in's packets name no registry entries, so they are empty.
package net.minecraft.core;

public interface RegistryAccess {
    Frozen EMPTY = new Frozen() {
    };

    /** Registries that no longer change once the server has started. */
    interface Frozen extends RegistryAccess {
    }
}
