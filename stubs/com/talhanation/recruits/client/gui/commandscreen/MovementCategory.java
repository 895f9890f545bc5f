// Stand-in for Recruits' com.talhanation.recruits.client.gui.commandscreen.MovementCategory: the movement tab of the command screen.
package com.talhanation.recruits.client.gui.commandscreen;

import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.List;

import net.minecraft.world.entity.player.Player;

/** The movement commands of the command screen. */
public class MovementCategory {
    /** Adds the category's buttons to the screen for the selected groups; the stand-in's own set is empty. */
    public void createButtons(CommandScreen screen, int multiPlyInceX, int multiPlyInceY,
                              List<RecruitsGroup> selectedGroups, Player player) {
    }
}
