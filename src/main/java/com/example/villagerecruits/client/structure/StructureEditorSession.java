package com.example.villagerecruits.client.structure;

import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client's structure-editor session: the structure being edited and where it is placed. It
 * is static, so it is reset on disconnect to keep one server's session out of the next.
 */
@OnlyIn(Dist.CLIENT)
public final class StructureEditorSession {

    /** The structure key being edited; null when no edit is open. */
    private static String structureKey = null;
    /** Where the edited structure is anchored; null when no edit is open. */
    private static BlockPos anchor = null;

    private StructureEditorSession() {}

    /** Ends the session. */
    public static void reset() {
        structureKey = null;
        anchor = null;
    }
}
