// Stand-in for Recruits' com.talhanation.recruits.SiegeEvent: Forge events about a siege of a claim.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

/** An event about a siege of one claim. */
public class SiegeEvent extends Event {
    private final RecruitsClaim claim;
    private final ServerLevel level;

    /** Creates the event about the siege of the claim in the level. */
    public SiegeEvent(RecruitsClaim claim, ServerLevel level) {
        this.claim = claim;
        this.level = level;
    }

    /** The besieged claim. */
    public RecruitsClaim getClaim() {
        return claim;
    }

    /** The level of the claim. */
    public ServerLevel getLevel() {
        return level;
    }

    /** Fired each siege tick while the claim is under siege. */
    public static class Tick extends SiegeEvent {
        /** Creates the tick event of the siege of the claim. */
        public Tick(RecruitsClaim claim, ServerLevel level) {
            super(claim, level);
        }
    }
}
