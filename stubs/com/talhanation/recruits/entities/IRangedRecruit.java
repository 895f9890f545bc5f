// Stand-in for Recruits' IRangedRecruit: marks recruits that fight at range.
package com.talhanation.recruits.entities;

/** Marker of ranged recruits. */
public interface IRangedRecruit {
}
