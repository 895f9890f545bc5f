// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.PlayerTeam (SRG names kept): keeps name, display name, members and collision rule.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {

    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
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

    /** getCollisionRule. */
    public CollisionRule m_7156_() { return collisionRule; }

    /** setCollisionRule. */
    public void m_83344_(CollisionRule rule) { this.collisionRule = rule; }
}
