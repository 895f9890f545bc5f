/*
 * Client-to-server research command from the war room, made of one of five actions and a
 * technology key. handle runs on the server thread and lets members who are not leaders send only
 * REQUEST. It resolves the sender's village faction and dispatches to one private method per
 * action. After dispatch it sends a fresh S2CTechData snapshot whatever the action's outcome. Each
 * action method reports to the sender in chat through reply. The request path can also post a
 * clickable approve/deny prompt to the faction's online leader.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.ResearchRequests;
import com.example.villagerecruits.technology.StarterTech;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A research action from the war room. Carries a tech key and an op. The server resolves the
 * sender to their faction server-side, applies the action, reports the outcome in chat and
 * replies with a fresh {@link S2CTechData}.
 */
public class C2STechAction {

    /**
     * Each constant is dispatched to its own private method in handle.
     */
    public enum Action { START, CANCEL, TOGGLE, STARTER, REQUEST }

    private final Action action;
    private final String techKey;

    public C2STechAction(Action action, String techKey) {
        this.action = action;
        this.techKey = techKey == null ? "" : techKey;
    }

    /**
     * Action first, then key, matching the read order in decode.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130070_(techKey);
    }

    public static C2STechAction decode(FriendlyByteBuf buf) {
        Action action = (Action) buf.m_130066_(Action.class);
        return new C2STechAction(action, buf.m_130277_());
    }

    public static void handle(C2STechAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            // Everything but a request changes the faction's research — leaders only.
            // Other members may only ASK for a project.
            if (msg.action != Action.REQUEST && !VRQueries.isTeamLeader(sp)) {
                reply(sp, "Only the faction leader can manage research.");
                return;
            }
            ServerLevel level = sp.m_20194_().m_129783_();
            String factionId = VRQueries.viewerId(sp);
            // A null id from viewerId skips the lookup and leads to the no-village-data reply.
            VillageFaction faction = factionId == null ? null : VillageFactionManager.getFaction(factionId);
            if (faction == null) {
                reply(sp, "Your faction has no village data yet.");
                return;
            }
            // The switch names all five constants, so every decoded action reaches exactly one
            // method.
            switch (msg.action) {
                case START -> start(level, sp, faction, msg.techKey);
                case CANCEL -> cancel(level, sp, faction, msg.techKey);
                case TOGGLE -> toggle(level, sp, faction, msg.techKey);
                case STARTER -> starter(level, sp, faction, msg.techKey);
                case REQUEST -> request(level, sp, faction, msg.techKey);
            }
            // Fresh snapshot so the open war-room reflects the change straight away.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), VRQueries.buildTech(level, factionId));
        });
        // Marked handled at once, and the queued work runs later on the server thread.
        ctx.setPacketHandled(true);
    }

    /** A research request: a leader starts it directly, anyone else lodges it for the leader to approve or deny. */
    private static void request(ServerLevel level, ServerPlayer sp, VillageFaction faction, String key) {
        // An unknown key returns with no reply. The offer check comes before the leader check, so
        // a leader is also refused for a technology that TechAccess does not offer.
        Technology tech = Technology.byKey(key);
        if (tech == null) return;
        if (!TechAccess.isOffered(tech)) {
            reply(sp, "That technology is not available on this server.");
            return;
        }
        // A leader's request goes straight to start, so nothing is stored in ResearchRequests for
        // it.
        if (VRQueries.isTeamLeader(sp)) { start(level, sp, faction, key); return; }

        // Stored under the faction id with the requester's UUID, name and the level's m_46467_
        // value, before checking whether a leader is online.
        ResearchRequests.put(faction.id, tech, sp.m_20148_(), sp.m_36316_().getName(), level.m_46467_());

        ServerPlayer leader = onlineLeader(level, faction.id);
        // With no online leader the request stays stored and only the requester is told.
        if (leader == null) {
            reply(sp, "Request noted: " + tech.display + ". Your leader is away, so the village leader will take it up.");
            return;
        }
        reply(sp, "Request sent to your leader: " + tech.display + ".");
        // A clickable leader-side prompt whose buttons run the approve / deny commands.
        leader.m_213846_(Component.m_237113_("[Research] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(
                sp.m_36316_().getName() + " asks the faction to research " + tech.display + ".  ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_("[Approve]").m_130938_(s -> s
                .m_131140_(ChatFormatting.GREEN)
                .m_131142_(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND, "/vrresearch approve " + tech.key))))
            .m_7220_(Component.m_237113_("  "))
            .m_7220_(Component.m_237113_("[Deny]").m_130938_(s -> s
                .m_131140_(ChatFormatting.RED)
                .m_131142_(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND, "/vrresearch deny " + tech.key)))));
    }

    /**
     * Returns the faction's team leader only when that player is found on this server. A missing
     * manager, faction or leader UUID, or any thrown error, yields null, which request treats as
     * the leader being away.
     */
    private static ServerPlayer onlineLeader(ServerLevel level, String factionId) {
        try {
            RecruitsFactionManager mgr = FactionEvents.recruitsFactionManager;
            if (mgr == null) return null;
            RecruitsFaction rf = mgr.getFactionByStringID(factionId);
            if (rf == null || rf.getTeamLeaderUUID() == null) return null;
            return level.m_7654_().m_6846_().m_11259_(rf.getTeamLeaderUUID());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only reports the StartResult that TechManager.startResearch returns, one chat line per case.
     * An unknown key returns silently.
     */
    private static void start(ServerLevel level, ServerPlayer sp, VillageFaction faction, String key) {
        Technology tech = Technology.byKey(key);
        if (tech == null) return;
        TechManager.StartResult result = TechManager.startResearch(level, faction, tech);
        switch (result) {
            case OK -> reply(sp, "Research started: " + tech.display + ".");
            // Includes the current slot count, for example a faction with two slots sees "(2)".
            case BUSY -> reply(sp, "Every research slot is busy (" + TechManager.researchSlots(faction)
                + "). Cancel or finish a project first.");
            case ALREADY_RUNNING -> reply(sp, tech.display + " is already being researched.");
            case MAXED -> reply(sp, tech.display + " is already fully researched.");
            case MISSING_PREREQ -> reply(sp, tech.display + " still needs its prerequisites.");
            case CANNOT_AFFORD -> reply(sp, "Not enough materials to research " + tech.display + ".");
            case DISABLED -> reply(sp, tech.display + " is disabled on this server.");
            case INVALID -> reply(sp, "That research request was not valid.");
        }
    }

    /** Take the faction's free starter technology, if still available and the tech is in the starter pool. */
    private static void starter(ServerLevel level, ServerPlayer sp, VillageFaction faction, String key) {
        // Checks run in this order: unknown key, starter already taken, technology not in the
        // pool. When pick returns false, no message is sent.
        Technology tech = Technology.byKey(key);
        if (tech == null) return;
        if (!StarterTech.isAvailable(faction)) {
            reply(sp, "Your faction has already taken its starter technology.");
            return;
        }
        if (!StarterTech.isInPool(tech)) {
            reply(sp, tech.display + " cannot be taken as a starter technology.");
            return;
        }
        if (StarterTech.pick(level, faction, tech)) {
            reply(sp, "Starter technology taken: " + tech.display + ". It cost nothing and is already in effect.");
        }
    }

    private static void cancel(ServerLevel level, ServerPlayer sp, VillageFaction faction, String key) {
        // A named cancel only acts on that exact project, and only if it is running.
        Technology wanted = Technology.byKey(key);
        // Only a recognised key whose technology holds no slot is refused here. An unrecognised
        // key leaves wanted null and goes on to cancelResearch with null.
        if (wanted != null && TechState.slotOf(faction, wanted) < 0) {
            reply(sp, wanted.display + " is not being researched.");
            return;
        }
        Technology cancelled = TechManager.cancelResearch(level, faction, wanted);
        // A null return means cancelResearch cancelled nothing.
        if (cancelled == null) reply(sp, "Nothing is being researched.");
        else reply(sp, "Cancelled " + cancelled.display + ". Materials refunded.");
    }

    private static void toggle(ServerLevel level, ServerPlayer sp, VillageFaction faction, String key) {
        Technology tech = Technology.byKey(key);
        if (tech == null) return;
        // Only researched technologies can be switched, and others get a chat refusal.
        if (!TechState.isResearched(faction, tech)) {
            reply(sp, tech.display + " has not been researched yet.");
            return;
        }
        // For example, an enabled technology reads false here, so nowDisabled becomes true and the
        // reply says switched OFF.
        boolean nowDisabled = !TechState.isDisabledByOwner(faction, tech);
        TechState.setDisabledByOwner(level, faction, tech, nowDisabled);
        reply(sp, tech.display + (nowDisabled ? " switched OFF." : " switched ON."));
    }

    /**
     * Every research message shares this aqua "[Research] " tag followed by gray text, the same
     * prefix the leader prompt in request uses.
     */
    private static void reply(ServerPlayer sp, String text) {
        sp.m_213846_(Component.m_237113_("[Research] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY)));
    }
}
