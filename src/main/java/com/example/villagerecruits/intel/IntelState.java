package com.example.villagerecruits.intel;

/**
 * The lifecycle of one faction's knowledge of one target center.
 *
 * A KNOWN entry decays back to {@link #SUSPECTED} on expiry; dropping an
 * entry altogether is {@link IntelData#forgetFaction}'s job.
 */
public enum IntelState {

    /** Nothing known. The default for every (observer, center) pair. */
    UNKNOWN,

    /** Something observable points at the center — loaded hostile units of
     *  the target faction, a contractor within the observer's radius, or an
     *  attempted attack — but strength is untested. Scoutable. */
    SUSPECTED,

    /** A party is marching to the target. Not scoutable (one mission per
     *  target at a time), not attackable. */
    SCOUTING,

    /** A scout reached the target. The target's believed garrison/strength/armor
     *  is on the record and the attack gate opens. */
    KNOWN;

    /** On-disk index; equal to the ordinal, so the constant order must stay fixed. */
    public int index() {
        // Saved records store this number, so reordering or inserting constants would change what
        // old saves load as.
        return ordinal();
    }

    public static IntelState fromIndex(int i) {
        IntelState[] v = values();
        // Negative or too-large indexes read as UNKNOWN rather than throwing.
        return (i >= 0 && i < v.length) ? v[i] : UNKNOWN;
    }
}
