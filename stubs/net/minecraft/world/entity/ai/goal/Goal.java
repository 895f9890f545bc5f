// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.Goal (SRG names kept): the goal contract and its control flags.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** The controls a goal takes over. */
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    /** canUse: whether the goal may start. */
    public abstract boolean m_8036_();

    /** canContinueToUse: by default, while it may still start. */
    public boolean m_8045_() { return m_8036_(); }

    /** start. */
    public void m_8056_() {
    }

    /** stop. */
    public void m_8041_() {
    }

    /** requiresUpdateEveryTick. */
    public boolean m_183429_() { return false; }

    /** tick. */
    public void m_8037_() {
    }

    /** setFlags. */
    public void m_7021_(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    /** getFlags: the controls this goal takes over. */
    public EnumSet<Flag> m_7684_() { return flags; }

}
