/*
 * Delivers killer and victim pairs to subscribed observers synchronously, on the calling thread,
 * in subscription order. Observers sit in a copy-on-write list, so subscribing or unsubscribing
 * during delivery does not affect the pass already running.
 */
package com.fensafen.combat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Memory-only kill attribution notifier.
 *
 * Already-attributed kills are published here and passed to every subscribed
 * observer; a failing observer is logged and skipped.
 */
public final class KillAttributionBus {
    private final Logger logger;
    private final List<KillObserver> observers = new CopyOnWriteArrayList<>();

    public KillAttributionBus(Logger logger) {
        this.logger = logger;
    }

    public void subscribe(KillObserver observer) {
        observers.add(observer);
    }

    public void unsubscribe(KillObserver observer) {
        observers.remove(observer);
    }

    public void publishAttributedKill(Player killer, Player victim) {
        // A null killer or victim publishes nothing, so observers always receive two non-null
        // players.
        if (killer == null || victim == null) {
            return;
        }
        for (KillObserver observer : observers) {
            try {
                observer.onAttributedKill(killer, victim);
            } catch (Exception ex) {
                logger.warning("[KillAttribution] Observer failed: " + ex.getMessage());
            }
        }
    }

    @FunctionalInterface
    public interface KillObserver {
        void onAttributedKill(Player killer, Player victim);
    }
}
