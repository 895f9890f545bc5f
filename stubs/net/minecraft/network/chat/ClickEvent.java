// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ClickEvent (SRG names kept): what clicking a text does (action and value).
package net.minecraft.network.chat;

import java.util.Objects;

/** A click action with its value (URL, command...). */
public class ClickEvent {
    private final Action action;
    private final String value;

    /** An event of the action and value. */
    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    /** The click actions. */
    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD
    }
}
