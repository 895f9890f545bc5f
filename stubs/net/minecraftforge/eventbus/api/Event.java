// Stand-in for Forge's net.minecraftforge.eventbus.api.Event: the base event, keeping its cancel state and result.
package net.minecraftforge.eventbus.api;

/** The base of every event posted on an event bus. */
public class Event {
    private boolean canceled;
    private Result result = Result.DEFAULT;

    /** Makes an event that is neither cancelled nor has a result. */
    public Event() {
    }

    /** Whether the event's class (or a superclass) is marked {@link Cancelable}. */
    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a listener cancelled the event. */
    public boolean isCanceled() {
        return canceled;
    }

    /** Cancels or un-cancels the event; fails on a non-cancelable event, as Forge does. */
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getCanonicalName());
        }
        canceled = cancel;
    }

    /** Sets the result. */
    public void setResult(Result value) {
        result = value;
    }

    /** The outcome a listener may give an event with a result. */
    public enum Result {
        /** Refuse the action. */
        DENY,
        /** Let the game decide. */
        DEFAULT,
        /** Force the action. */
        ALLOW
    }
}
