// Stand-in for Recruits' com.talhanation.recruits.world.RecruitsGroup: a named group of a player's recruits.
package com.talhanation.recruits.world;

import java.util.UUID;

/** A group of recruits under one command. */
public class RecruitsGroup {
    private final UUID uuid;
    private final String name;

    /** Creates the group with the given id and name. */
    public RecruitsGroup(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** The group's id, as recruits name it in their group field. */
    public UUID getUUID() {
        return uuid;
    }

    /** The group's name. */
    public String getName() {
        return name;
    }
}
