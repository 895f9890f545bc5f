package com.example.villagerecruits.technology;

import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * Technology-change announcements: a completed research level is reported in chat to
 * the faction's own players.
 */
public final class TechEvents {

    private TechEvents() {}

    /** A research level finished; tell the faction's players. */
    public static void onResearchCompleted(ServerLevel level, VillageFaction faction,
                                           Technology tech, int newLevel) {
        if (level == null || faction == null || tech == null) return;
        announce(level, faction, tech, newLevel);
    }

    /** Send to every online player on the faction's team. */
    private static void announce(ServerLevel level, VillageFaction faction,
                                 Technology tech, int newLevel) {
        // Single-level techs read plainly; multi-level techs carry their new level.
        String suffix = tech.isSingleLevel() ? "" : " " + toRoman(newLevel);
        Component msg = Component.m_237113_("[Research] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(tech.display + suffix).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" complete.").m_130940_(ChatFormatting.GRAY));
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            Team team = player.m_5647_();
            // Only players whose team name equals the faction id receive it; players without a
            // team never do.
            if (team == null || !faction.id.equals(team.m_5758_())) continue;
            player.m_213846_(msg);
        }
    }

    /** I-V for levels one to five; plain digits beyond that. */
    public static String toRoman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            // Level 6 reads "6"; zero and negative values also print as digits.
            default -> String.valueOf(n);
        };
    }
}
