// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.schedule.Activity (SRG names kept): the named activities of a brain.
package net.minecraft.world.entity.schedule;

public class Activity {

    /** CORE. */
    public static final Activity f_37978_ = new Activity("core");
    /** IDLE. */
    public static final Activity f_37979_ = new Activity("idle");
    /** WORK. */
    public static final Activity f_37980_ = new Activity("work");
    /** PLAY. */
    public static final Activity f_37981_ = new Activity("play");

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
