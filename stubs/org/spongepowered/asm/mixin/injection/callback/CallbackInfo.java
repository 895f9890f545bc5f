// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo: keeps the cancel state of a callback.
package org.spongepowered.asm.mixin.injection.callback;

/** Passed to an injected callback; cancelling it makes the target method return early. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    /**
     * @param name        the target method's name
     * @param cancellable whether {@link #cancel()} is allowed
     */
    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    /** The target method's name. */
    public String getId() {
        return name;
    }

    /** Whether {@link #cancel()} was called. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Cancels the target method; fails if the injection is not cancellable, as Mixin does. */
    public void cancel() {
        if (!cancellable) {
            // Mixin throws CancellationException here, not IllegalStateException.
            throw new IllegalStateException("Cannot cancel non-cancellable callback " + name);
        }
        cancelled = true;
    }
}
