// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Node (SRG names kept): one block of a path.
package net.minecraft.world.level.pathfinder;

/** A path node. */
public class Node {
    /** x */
    public final int f_77271_;
    /** y */
    public final int f_77272_;
    /** z */
    public final int f_77273_;
    /** Readable x, as some callers name it. */
    public final int x;
    /** Readable y. */
    public final int y;
    /** Readable z. */
    public final int z;

    /** A node at the block. */
    public Node(int x, int y, int z) {
        this.f_77271_ = this.x = x;
        this.f_77272_ = this.y = y;
        this.f_77273_ = this.z = z;
    }
}
