// Stand-in for Recruits' com.talhanation.recruits.client.gui.faction.FactionInspectionScreen: the screen showing a faction.
package com.talhanation.recruits.client.gui.faction;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Recruits' faction screen. */
public class FactionInspectionScreen extends Screen {
    /** Creates the faction screen. */
    public FactionInspectionScreen() {
        super(Component.m_237113_("Faction"));
    }
}
