/*
 * Builds each announcement as a chain of chat components. It starts with a gold prefix, then adds
 * faction names looked up on the level's scoreboard and phrases coloured by meaning, and finally
 * sends the finished message to each connected player. Both public entry points stay silent on
 * missing input rather than throwing.
 */
package com.example.villagerecruits.announce;

import com.example.villagerecruits.faction.VillageNameGenerator;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

/** Server-wide news of village wars and diplomacy, sent to every player online. */
public final class VillageAnnouncer {

    private VillageAnnouncer() {}

    /** "X is attacking Y at Name [x, z]". */
    public static void announceAttack(ServerLevel level, String attackerId, String defenderId, BlockPos defenderCenter) {
        // A null centre is allowed and only drops the location part; a missing level or faction id
        // sends nothing.
        if (level == null || attackerId == null || defenderId == null) return;
        MutableComponent msg = prefix()
                .m_7220_(name(level, attackerId).m_130940_(ChatFormatting.RED))
                .m_7220_(Component.m_237113_(" is attacking ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(name(level, defenderId).m_130940_(ChatFormatting.AQUA));
        if (defenderCenter != null) {
            // Only x and z are shown, so a centre at (120, 64, -40) gives " at <generated name>
            // [120, -40]".
            msg.m_7220_(Component.m_237113_(" at " + VillageNameGenerator.nameFor(defenderCenter)
                    + " [" + defenderCenter.m_123341_() + ", " + defenderCenter.m_123343_() + "]").m_130940_(ChatFormatting.YELLOW));
        }
        broadcast(level, msg.m_7220_(Component.m_237113_("!").m_130940_(ChatFormatting.YELLOW)));
    }

    /** A change of relation between two factions; nothing when it did not change. */
    public static void announceDiplomacy(ServerLevel level, String a, String b,
                                         RecruitsDiplomacyManager.DiplomacyStatus before,
                                         RecruitsDiplomacyManager.DiplomacyStatus after) {
        // A null before with a non-null after still counts as a change and is announced.
        if (level == null || a == null || b == null || after == null || after == before) return;
        String what;
        ChatFormatting colour;
        // The new status is tested first, so ENEMY or ALLY always wins. Otherwise the old status
        // decides: leaving ENEMY reads as peace, and every other case, a null before included,
        // reads as an ended alliance.
        if (after == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
            what = " declared war on ";
            colour = ChatFormatting.RED;
        } else if (after == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
            what = " formed an alliance with ";
            colour = ChatFormatting.GREEN;
        } else if (before == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
            what = " made peace with ";
            colour = ChatFormatting.WHITE;
        } else {
            what = " ended its alliance with ";
            colour = ChatFormatting.GRAY;
        }
        broadcast(level, prefix()
                .m_7220_(name(level, a).m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(what).m_130940_(colour))
                .m_7220_(name(level, b).m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(".").m_130940_(colour)));
    }

    private static MutableComponent prefix() {
        return Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD);
    }

    /** The faction's team display name, or its id. */
    private static MutableComponent name(ServerLevel level, String factionId) {
        // Falls back to the raw faction id when no scoreboard team has that name.
        PlayerTeam team = level.m_6188_().m_83489_(factionId);
        return team != null ? team.m_83364_().m_6881_() : Component.m_237113_(factionId);
    }

    private static void broadcast(ServerLevel level, Component msg) {
        // Loops over the server's whole player list, so players in other dimensions get the
        // message too.
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) p.m_213846_(msg);
    }
}
