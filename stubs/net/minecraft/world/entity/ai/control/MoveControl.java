// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.MoveControl (SRG names kept): whether a move target is set (nothing sets one: no AI runs).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {

    protected final Mob mob;
    private boolean hasWanted;

    /** Builds the move control of a mob. */
    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** hasWanted: a move target is set. */
    public boolean m_24995_() { return hasWanted; }
}
