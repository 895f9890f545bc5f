// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.MoveControl (SRG names kept): records where a mob was told to move.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {

    protected final Mob mob;
    private boolean hasWanted;
    private double wantedX, wantedY, wantedZ, speedModifier;

    /** Builds the move control of a mob. */
    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** hasWanted: a move target is set. */
    public boolean m_24995_() { return hasWanted; }

    /** setWantedPosition. */
    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }
}
