// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.EmptyFluid: no fluid.
package net.minecraft.world.level.material;

import java.util.Set;

/** The absence of fluid. */
public class EmptyFluid extends Fluid {
    EmptyFluid() {
        super(Set.of(), false);
    }

    @Override
    protected boolean m_6759_() {
        return true;
    }
}
