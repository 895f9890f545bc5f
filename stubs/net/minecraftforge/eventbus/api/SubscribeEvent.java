// Stand-in for Forge's net.minecraftforge.eventbus.api.SubscribeEvent: marks an event listener method.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method taking one event as a listener for that event's type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    /** When the listener is called relative to others. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the listener is still called for an event that was cancelled. */
    boolean receiveCanceled() default false;
}
