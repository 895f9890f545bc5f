// Stand-in for Recruits' com.talhanation.recruits.world.RecruitsPlayerInfo: a faction member's UUID and name.
package com.talhanation.recruits.world;

import java.util.UUID;

/** A player as a faction knows them. */
public class RecruitsPlayerInfo {
    private final UUID uuid;
    private final String name;

    /** Creates the info of the given player. */
    public RecruitsPlayerInfo(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** The player's UUID. */
    public UUID getUUID() {
        return uuid;
    }

    /** The player's name. */
    public String getName() {
        return name;
    }
}
