// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Path (SRG names kept): a list of nodes to a target, and how far along it the mob is.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A path. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    /** A path over the nodes to the target; {@code reached} when it ends there. */
    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    /** getNode */
    public Node m_77375_(int i) {
        return nodes.get(i);
    }

    /** getNodeCount */
    public int m_77398_() {
        return nodes.size();
    }

    /** getNextNodeIndex */
    public int m_77399_() {
        return nextNodeIndex;
    }

    /** isDone: every node passed. */
    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    /** getEndNode, or null for an empty path. */
    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    /** Readable getEndNode. */
    public Node getEndNode() {
        return m_77395_();
    }

    /** getTarget */
    public BlockPos m_77406_() {
        return target;
    }

    /** canReach: the path ends at its target. */
    public boolean m_77403_() {
        return reached;
    }

    /** Readable canReach. */
    public boolean canReach() {
        return reached;
    }

    /** getTarget under its Mojang name (climb/RecruitClimbManager calls it). */
    public BlockPos getTarget() {
        return m_77406_();
    }
}
