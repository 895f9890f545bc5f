// Stand-in for Recruits' com.talhanation.recruits.FactionEvents: holds the server's faction and diplomacy managers in static fields.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFactionManager;

/** Recruits' faction event handler and the home of its managers. */
public class FactionEvents {
    /** The server's factions. */
    public static RecruitsFactionManager recruitsFactionManager = new RecruitsFactionManager();
    /** The server's relations between factions. */
    public static RecruitsDiplomacyManager recruitsDiplomacyManager = new RecruitsDiplomacyManager();
}
