// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.JumpControl (SRG names kept): records that a jump was asked for.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {

    protected final Mob mob;
    protected boolean jump;

    /** Builds the jump control of a mob. */
    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    /** jump: asks for a jump on the next tick. */
    public void m_24901_() { this.jump = true; }
}
