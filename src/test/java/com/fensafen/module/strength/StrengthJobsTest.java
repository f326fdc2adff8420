/*
 * Checks the strength core: using a crafted core adds 0.5 attack damage that survives a rejoin,
 * and after ten cores the next one is refused and left in hand.
 */
package com.fensafen.module.strength;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fensafen.StandIn;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StrengthJobsTest {
    @TempDir
    File root;

    @Test
    void coreAddsAttackDamageThatComesBackAfterRejoin() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice", "craft Alice fensafen:strength_core", "hold Alice NETHERITE_SCRAP");
            assertEquals(List.of("[Alice] actionbar: +0.5 attack damage (total +0.5)."), server.run("use Alice"));
            // The base 1.0 plus one core of 0.5 gives 1.5.
            assertEquals(List.of("[console] Alice ATTACK_DAMAGE: 1.5"), server.run("attribute Alice ATTACK_DAMAGE"));
            server.run("quit Alice", "join Alice");
            assertEquals(List.of("[console] Alice ATTACK_DAMAGE: 1.5"), server.run("attribute Alice ATTACK_DAMAGE"));
        }
    }

    @Test
    void coreIsRefusedAtTheMaximum() throws Exception {
        try (StandIn server = new StandIn(root)) {
            server.run("join Alice");
            // Eleven cores are crafted, so one is left after ten uses.
            for (int i = 0; i < 11; i++) {
                server.run("craft Alice fensafen:strength_core");
            }
            for (int i = 0; i < 10; i++) {
                server.run("use Alice");
            }
            assertEquals(List.of("[Alice] actionbar: You are at the strength cap; the core was not used."),
                    server.run("use Alice"));
            // Ten cores add 10 × 0.5 = 5.0 to the base 1.0, reaching the cap of 6.0, and the
            // refused core leaves 1 in hand.
            assertEquals(List.of("[console] Alice ATTACK_DAMAGE: 6.0"), server.run("attribute Alice ATTACK_DAMAGE"));
            assertEquals(1, server.server().getPlayerExact("Alice").getInventory().getItemInMainHand().getAmount());
        }
    }
}
