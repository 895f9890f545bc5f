// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector (SRG names kept): keeps a mob's goals with their priorities and runs them each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {

    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    /** Which running goal holds each control. */
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    /** addGoal. */
    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** removeGoal: stops and forgets every wrapper of the goal. */
    public void m_25363_(Goal goal) {
        availableGoals.removeIf(w -> {
            if (w.m_26015_() != goal) return false;
            if (w.m_7620_()) w.m_8041_();
            return true;
        });
    }

    /** getAvailableGoals. */
    public Set<WrappedGoal> m_148105_() { return availableGoals; }

    /**
     * tick: stops each running goal that may not go on, starts each goal that may start when every
     * control it takes is free or held by a running goal of lower priority (which is stopped), then
     * ticks the running goals. A copy is walked, since goals may add or remove goals as they run.
     */
    public void m_25373_() {
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        for (WrappedGoal w : goals) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        lockedFlags.values().removeIf(w -> !w.m_7620_());
        for (WrappedGoal w : goals) {
            if (w.m_7620_() || !flagsFree(w) || !w.m_8036_()) continue;
            for (Goal.Flag flag : w.m_7684_()) {
                WrappedGoal held = lockedFlags.put(flag, w);
                if (held != null) held.m_8041_();
            }
            w.m_8056_();
        }
        for (WrappedGoal w : goals) {
            if (w.m_7620_()) w.m_8037_();
        }
    }

    private boolean flagsFree(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            WrappedGoal held = lockedFlags.get(flag);
            if (held != null && held.m_7620_() && held.m_26012_() <= goal.m_26012_()) return false;
        }
        return true;
    }
}
