// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction (SRG names kept): the six directions, their steps, axes and turns.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** A face direction with its unit step. */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, -1),
    UP(0, 1, 0, Axis.Y, -1),
    NORTH(0, 0, -1, Axis.Z, 2),
    SOUTH(0, 0, 1, Axis.Z, 0),
    WEST(-1, 0, 0, Axis.X, 1),
    EAST(1, 0, 0, Axis.X, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    // Horizontal index as the game numbers it: south 0, west 1, north 2, east 3.
    private final int data2d;

    Direction(int sx, int sy, int sz, Axis axis, int data2d) {
        this.stepX = sx;
        this.stepY = sy;
        this.stepZ = sz;
        this.axis = axis;
        this.data2d = data2d;
    }

    /** getStepX */
    public int m_122429_() { return stepX; }
    /** getStepY */
    public int m_122430_() { return stepY; }
    /** getStepZ */
    public int m_122431_() { return stepZ; }
    /** Readable getStepX. */
    public int getStepX() { return stepX; }
    /** Readable getStepZ. */
    public int getStepZ() { return stepZ; }

    /** getAxis */
    public Axis m_122434_() { return axis; }

    /** getOpposite */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Readable getOpposite. */
    public Direction getOpposite() { return m_122424_(); }

    /** getClockWise: turned right around the vertical axis. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getCounterClockWise: turned left around the vertical axis. */
    public Direction m_122428_() {
        return m_122427_().m_122424_();
    }

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The lower-case name, as the game prints it. */
    @Override
    public String toString() {
        return m_7912_();
    }

    /** toYRot: the yaw this horizontal direction faces. */
    public float m_122435_() {
        return (float) ((data2d & 3) * 90);
    }

    /** Readable toYRot. */
    public float toYRot() { return m_122435_(); }

    /** getNearest: the direction closest to a vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    /** The three axes. */
    public enum Axis {
        X, Y, Z;
    }

    /** The horizontal and vertical direction sets. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
