// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.SignBlockEntity (SRG names kept): a sign's front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A sign. */
public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    /** A sign at the position. */
    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58924_, pos, state);
    }

    /** getFrontText */
    public SignText m_277142_() {
        return frontText;
    }

    /** getBackText */
    public SignText m_277159_() {
        return backText;
    }

    /** setText on the front or back. */
    public boolean m_276956_(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        m_6596_();
        // Always true; the game gives false for unchanged text.
        return true;
    }
}
