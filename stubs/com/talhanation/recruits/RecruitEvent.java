// Stand-in for Recruits' com.talhanation.recruits.RecruitEvent: cancelable Forge events about a recruit being hired or dismissed.
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** An event about one recruit. */
public class RecruitEvent extends Event {
    private final AbstractRecruitEntity recruit;

    /** Creates the event about the given recruit. */
    public RecruitEvent(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    /** The recruit. */
    public AbstractRecruitEntity getRecruit() {
        return recruit;
    }

    /** A player is hiring the recruit; canceling stops the hire. */
    @Cancelable
    public static class Hired extends RecruitEvent {
        /** Creates the event about the recruit being hired. */
        public Hired(AbstractRecruitEntity recruit) {
            super(recruit);
        }
    }

    /** The recruit's owner is dismissing it; canceling stops the dismissal. */
    @Cancelable
    public static class Dismissed extends RecruitEvent {
        /** Creates the event about the recruit being dismissed. */
        public Dismissed(AbstractRecruitEntity recruit) {
            super(recruit);
        }
    }
}
