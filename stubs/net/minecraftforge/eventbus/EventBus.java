// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: listeners kept in a list, called by priority on post.
package net.minecraftforge.eventbus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** A plain synchronous event bus. */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();

    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method m : owner.getMethods()) {
            // Only an annotation on this public method itself counts; for an object, Forge also
            // accepts @SubscribeEvent on the matching method of a superclass or interface.
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but requires "
                        + params.length + " arguments; event handler methods must take one Event subtype");
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Listener(params[0], sub.priority(), sub.receiveCanceled(), event -> invoke(m, receiver, event)));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = lambdaEventType();
        add(new Listener(type, EventPriority.NORMAL, false, event -> ((Consumer<Event>) consumer).accept(event)));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            if (!l.type.isInstance(event)) {
                continue;
            }
            if (event.isCanceled() && !l.receiveCanceled) {
                continue;
            }
            l.call.accept(event);
        }
        return event.isCanceled();
    }

    private void add(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            // Stable sort: same priority keeps registration order.
            listeners.sort(Comparator.comparing(Listener::priority));
        }
    }

    // A listener's exception goes up to whoever posted: failures are loud.
    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The event type of a lambda passed to {@link #addListener}: as Forge reads it from the
     * lambda, it is read here from the caller's bytecode, the invokedynamic on the calling line.
     */
    private static Class<?> lambdaEventType() {
        StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.filter(f -> f.getDeclaringClass() != EventBus.class).findFirst())
                .orElseThrow();
        Class<?> owner = caller.getDeclaringClass();
        ClassNode node = new ClassNode();
        try (InputStream in = owner.getResourceAsStream("/" + owner.getName().replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IllegalArgumentException("Cannot read the class of the listener's caller " + owner.getName());
            }
            new ClassReader(in).accept(node, 0);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the class of the listener's caller " + owner.getName(), e);
        }
        for (MethodNode m : node.methods) {
            if (!m.name.equals(caller.getMethodName()) || !m.desc.equals(caller.getDescriptor())) {
                continue;
            }
            int line = -1;
            Type found = null;
            for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof LineNumberNode ln) {
                    line = ln.line;
                } else if (line == caller.getLineNumber() && insn instanceof InvokeDynamicInsnNode indy
                        && indy.bsmArgs.length >= 3 && indy.bsmArgs[1] instanceof Handle
                        && indy.bsmArgs[2] instanceof Type instantiated) {
                    found = instantiated;
                } else if (line == caller.getLineNumber() && insn instanceof MethodInsnNode call
                        && call.name.equals("addListener") && found != null) {
                    Type[] args = found.getArgumentTypes();
                    if (args.length == 1) {
                        try {
                            return Class.forName(args[0].getClassName(), false, owner.getClassLoader());
                        } catch (ClassNotFoundException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("Cannot tell the event type of the listener added at " + caller);
    }
}
