// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector (SRG names kept): keeps a mob's goals with their priorities.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {

    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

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

}
