// Stand-in for Recruits' com.talhanation.recruits.entities.ai.villager.VillagerBecomeNobleGoal: the villager goal the project swaps for its own; runs no AI here.
package com.talhanation.recruits.entities.ai.villager;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.Villager;

/** Recruits' goal by which a villager becomes a noble. */
public class VillagerBecomeNobleGoal extends Goal {
    private final Villager villager;

    /** Creates the goal of the given villager. */
    public VillagerBecomeNobleGoal(Villager villager) {
        this.villager = villager;
    }

    /** canUse: the stand-in runs no AI, so Recruits' own conversion never starts. */
    @Override
    public boolean m_8036_() {
        return false;
    }
}
