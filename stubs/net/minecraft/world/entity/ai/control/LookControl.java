// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl (SRG names kept): records the point a mob was told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {

    protected final Mob mob;
    private boolean lookAtRequested;
    private double wantedX, wantedY, wantedZ;

    /** Builds the look control of a mob. */
    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt(x, y, z). */
    public void m_24946_(double x, double y, double z) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.lookAtRequested = true;
    }

    /** setLookAt(entity, yMax, xMax): looks at the entity's eyes. */
    public void m_24960_(Entity entity, float yMax, float xMax) {
        m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

}
