// Stand-in for Recruits' com.talhanation.recruits.client.ClientManager: the client's copy of the factions synced from the server.
package com.talhanation.recruits.client;

import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.List;

/** Client-side faction data. */
public class ClientManager {
    /** All factions, as last synced. */
    public static List<RecruitsFaction> factions = new ArrayList<>();
    /** The local player's faction; null when none or not yet synced. */
    public static RecruitsFaction ownFaction;
}
