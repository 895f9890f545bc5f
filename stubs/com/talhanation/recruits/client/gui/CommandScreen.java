// Stand-in for Recruits' com.talhanation.recruits.client.gui.CommandScreen: the command screen whose categories add their buttons.
package com.talhanation.recruits.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Recruits' command screen. */
public class CommandScreen extends Screen {
    /** Creates the command screen. */
    public CommandScreen() {
        super(Component.m_237113_("Command"));
    }
}
