// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.TicketType (SRG names kept): a kind of chunk ticket, with how its keys compare and how long it lasts.
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.util.Unit;

/** A chunk ticket kind. */
public class TicketType<T> {
    /** START: the spawn area's ticket. */
    public static final TicketType<Unit> f_9442_ = m_9462_("start", (a, b) -> 0);

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    /** create: a kind that lasts until removed. */
    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    /** create: a kind that expires after {@code lifespan} ticks. */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    @Override
    public String toString() {
        return name;
    }
}
