package com.example.villagerecruits.armory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Players with diagnostics switched on.
 *
 * <p>Session-scoped and never persisted.
 */
public final class ArmoryDiagSession {

    private ArmoryDiagSession() {}

    /**
     * A synchronized set, so the single-call isActive needs no extra lock.
     */
    private static final Set<UUID> ACTIVE = Collections.synchronizedSet(new HashSet<>());

    /** Flips it; returns the new state. */
    public static boolean toggle(UUID player) {
        // Remove and add are held under one lock so two concurrent toggles cannot both see the
        // same state.
        synchronized (ACTIVE) {
            if (ACTIVE.remove(player)) return false;
            ACTIVE.add(player);
            return true;
        }
    }

    public static boolean isActive(UUID player) {
        return ACTIVE.contains(player);
    }
}
