// Stand-in for Recruits' com.talhanation.recruits.config.RecruitsServerConfig: the server settings read, as plain holders.
package com.talhanation.recruits.config;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Recruits' server config values. */
public final class RecruitsServerConfig {
    private RecruitsServerConfig() {}

    /** Whether villagers may become nobles (Recruits' default: on). */
    public static final AtomicBoolean NobleVillagerSpawn = new AtomicBoolean(true);
    /** Most players a faction takes; 0 = no limit (Recruits' default). */
    public static final AtomicInteger MaxPlayersInFaction = new AtomicInteger(0);
}
