// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WrappedGoal (SRG names kept): a goal with its priority and running state, its flags those of the goal.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {

    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    /** Wraps a goal at a priority. */
    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    @Override
    public boolean m_8036_() { return goal.m_8036_(); }

    @Override
    public boolean m_8045_() { return goal.m_8045_(); }

    @Override
    public void m_8056_() {
        if (!isRunning) {
            isRunning = true;
            goal.m_8056_();
        }
    }

    @Override
    public void m_8041_() {
        if (isRunning) {
            isRunning = false;
            goal.m_8041_();
        }
    }

    @Override
    public void m_8037_() { goal.m_8037_(); }

    @Override
    public java.util.EnumSet<Flag> m_7684_() { return goal.m_7684_(); }

    /** getPriority: a smaller number goes first. */
    public int m_26012_() { return priority; }

    /** isRunning. */
    public boolean m_7620_() { return isRunning; }

    /** getGoal. */
    public Goal m_26015_() { return goal; }
}
