package com.fensafen.module;

/**
 * Implemented by modules that can re-read their settings in place; ModuleManager.reloadModules
 * calls reload on each enabled one.
 */
public interface Reloadable {
    void reload();
}
