// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget (SRG names kept): keeps bounds, message, active/visible flags and tooltip; a left click inside runs onClick.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A GUI widget. */
public abstract class AbstractWidget implements GuiEventListener, Renderable {
    /** Whether the widget reacts to input (active). */
    public boolean f_93623_ = true;
    /** Whether the widget is drawn and clickable (visible). */
    public boolean f_93624_ = true;
    private final int x;
    private final int y;
    /** Width (width). */
    protected int f_93618_;
    /** Height (height). */
    protected int f_93619_;
    private Component message;
    private Tooltip tooltip;

    /** Creates a widget with the given bounds and text. */
    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** setMessage. */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** getMessage. */
    public Component m_6035_() {
        return message;
    }

    /** setTooltip. */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** render: drawing draws nothing here. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** mouseClicked: a left click inside an active, visible widget runs onClick. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || button != 0) return false;
        if (mouseX < x || mouseY < y || mouseX >= x + f_93618_ || mouseY >= y + f_93619_) return false;
        m_5716_(mouseX, mouseY);
        return true;
    }

    /** onClick: what a click does; nothing by default. */
    public void m_5716_(double mouseX, double mouseY) {
    }
}
