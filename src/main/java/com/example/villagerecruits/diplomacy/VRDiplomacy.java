package com.example.villagerecruits.diplomacy;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.server.level.ServerLevel;

/** Helpers over Recruits' diplomacy. */
public final class VRDiplomacy {

    private VRDiplomacy() {}

    /** Sets the relation both ways, {@code a}→{@code b} and {@code b}→{@code a}. */
    public static void setSymmetric(RecruitsDiplomacyManager diplo, String a, String b,
                                    RecruitsDiplomacyManager.DiplomacyStatus status, ServerLevel level) {
        if (diplo == null || a == null || b == null || a.equals(b) || status == null) return;
        diplo.setRelation(a, b, status, level);
        diplo.setRelation(b, a, status, level);
    }
}
