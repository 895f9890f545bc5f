// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.PlayerTeam (SRG names kept): keeps name, display name, colour, members, friendly fire and collision rule.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {

    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    /** Builds an empty team on a scoreboard. */
    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.m_237113_(name);
    }

    @Override
    public String m_5758_() { return name; }

    @Override
    public Collection<String> m_6809_() { return players; }

    /** getDisplayName. */
    public Component m_83364_() { return displayName; }

    /** setDisplayName. */
    public void m_83353_(Component name) { this.displayName = name; }

    /** getColor. */
    public ChatFormatting m_7414_() { return color; }

    /** setColor. */
    public void m_83351_(ChatFormatting color) { this.color = color; }

    /** isAllowFriendlyFire. */
    public boolean m_6260_() { return allowFriendlyFire; }

    /** setAllowFriendlyFire. */
    public void m_83355_(boolean allow) { this.allowFriendlyFire = allow; }

    /** getCollisionRule. */
    public CollisionRule m_7156_() { return collisionRule; }

    /** setCollisionRule. */
    public void m_83344_(CollisionRule rule) { this.collisionRule = rule; }
}
