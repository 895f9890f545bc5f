package com.example.villagerecruits.client.faction;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client's faction-editor session: which faction is being edited. It is static, so it is
 * reset on disconnect to keep one server's session out of the next.
 */
@OnlyIn(Dist.CLIENT)
public final class FactionEditorSession {

    /** The faction id being edited; null when no edit is open. */
    private static String factionId = null;

    private FactionEditorSession() {}

    /** Ends the session. */
    public static void reset() {
        factionId = null;
    }
}
