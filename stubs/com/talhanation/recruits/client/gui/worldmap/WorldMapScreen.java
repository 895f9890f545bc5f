// Stand-in for Recruits' com.talhanation.recruits.client.gui.worldmap.WorldMapScreen: the world map screen.
package com.talhanation.recruits.client.gui.worldmap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Recruits' world map. */
public class WorldMapScreen extends Screen {
    /** Creates the world map screen. */
    public WorldMapScreen() {
        super(Component.m_237113_("World Map"));
    }
}
