package com.fensafen;

import java.util.Set;

public final class BuildConstants {
    /**
     * Stable module IDs to exclude from this build variant.
     * Leave empty for the full-featured default build.
     */
    public static final Set<String> EXCLUDED_MODULES = Set.of();

    private BuildConstants() {
    }

    /**
     * A null moduleId throws NullPointerException, since Set.of sets reject null lookups.
     */
    public static boolean isModuleExcluded(String moduleId) {
        return EXCLUDED_MODULES.contains(moduleId);
    }
}
