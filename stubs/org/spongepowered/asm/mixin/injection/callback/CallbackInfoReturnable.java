// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable: keeps cancel state and return value.
package org.spongepowered.asm.mixin.injection.callback;

/** A callback for a method with a return value; setting the value cancels the method with it. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    /**
     * @param name        the target method's name
     * @param cancellable whether the value may be set
     */
    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    /**
     * @param name        the target method's name
     * @param cancellable whether the value may be set
     * @param returnValue the value the method is returning (for RETURN injections)
     */
    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    /** Sets the value to return and cancels the method, as Mixin does. */
    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    /** The value to return (set by a callback, or the method's own at RETURN). */
    public R getReturnValue() {
        return returnValue;
    }
}
