/*
 * Only Alice crafts the bliss talisman, then both players are poisoned and 45 ticks pass. The
 * effects read back show the carrier has lost poison and gained regeneration and slow falling at
 * amplifier 0. Bob still has poison and has neither of the other two.
 */
package com.fensafen.module.bliss;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensafen.StandIn;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlissJobsTest {
    @TempDir
    File root;

    @Test
    void talismanCarrierIsCleansedAndBlessedOthersAreNot() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "join Bob", "craft Alice fensafen:bliss_talisman",
                    "effect Alice POISON 30", "effect Bob POISON 30", "tick 45");
            String alice = server.run("effect Alice").get(0);
            assertTrue(alice.contains("REGENERATION 0") && alice.contains("SLOW_FALLING 0") && !alice.contains("POISON"), alice);
            String bob = server.run("effect Bob").get(0);
            assertTrue(bob.contains("POISON 0") && !bob.contains("REGENERATION") && !bob.contains("SLOW_FALLING"), bob);
        }
    }
}
