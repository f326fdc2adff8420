package com.fensafen.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.logging.Logger;

/**
 * Records administrative actions: each entry goes to the server log and is appended to
 * {@code audit.log} in the plugin's data folder.
 */
public final class AuditLog {
    private final File file;
    private final Logger logger;

    public AuditLog(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "audit.log");
        this.logger = logger;
    }

    /**
     * The file line starts with the ISO-8601 instant, e.g.
     * "2026-01-01T12:00:00Z Steve reload: modules refreshed=3". A write failure is logged and the
     * entry is dropped from the file.
     */
    public synchronized void record(String actor, String action, String detail) {
        String entry = actor + " " + action + ": " + detail;
        logger.info("[Audit] " + entry);
        String line = Instant.now() + " " + entry + System.lineSeparator();
        try {
            Files.writeString(file.toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            logger.warning("[Audit] Failed to write audit.log: " + ex.getMessage());
        }
    }
}
