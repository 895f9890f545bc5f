// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen (SRG names kept): keeps its title, size and widgets; init builds them, a click goes to the widget under it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** A GUI screen. */
public abstract class Screen implements GuiEventListener, Renderable {
    /** The title (title). */
    protected final Component f_96539_;
    /** The client (minecraft); set by init. */
    protected Minecraft f_96541_;
    /** The font (font); set by init. */
    protected Font f_96547_;
    /** Width (width). */
    public int f_96543_;
    /** Height (height). */
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    /** Creates a screen with the given title. */
    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /**
     * init(minecraft, width, height): keeps the client and size, rebuilds the widgets and, as
     * Forge's game does, posts ScreenEvent.Init.Post, whose listeners may add or remove widgets.
     */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget,
                this::m_169411_));
    }

    /** Adds a widget an event listener gave: drawn too when it can be (Forge's addEventWidget). */
    private void addEventWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.add(r);
        children.add(widget);
    }

    /** removeWidget. */
    protected void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        children.remove(widget);
    }

    /** rebuildWidgets: drops the widgets and builds them again. */
    protected void m_232761_() {
        m_169413_();
        m_7856_();
    }

    /** init: builds the widgets; screens override it. */
    protected void m_7856_() {
    }

    /** tick: nothing by default. */
    public void m_86600_() {
    }

    /** addRenderableWidget: adds a widget that is drawn and gets input. */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** children: the widgets that get input, in the order added. */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** clearWidgets. */
    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    /** mouseClicked: the first widget that handles the click takes it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /** render: renders the widgets (drawing draws nothing here). */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground: draws nothing here. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** isPauseScreen: screens pause a single-player game by default. */
    public boolean m_7043_() {
        return true;
    }

    /** onClose: closes this screen. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** hasShiftDown: the stand-in client has no keyboard, so Shift is never held. */
    public static boolean m_96638_() {
        return false;
    }
}
