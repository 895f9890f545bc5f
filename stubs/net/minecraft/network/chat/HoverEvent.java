// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.HoverEvent (SRG names kept): what hovering a text shows (action and value).
package net.minecraft.network.chat;

import java.util.Objects;

/** A hover action with its value. */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    /** An event of the action and its value. */
    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    /** A hover action, typed by its value. */
    public static final class Action<T> {
        /** SHOW_TEXT: shows a component. */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
