// Stand-in for Forge's net.minecraftforge.client.event.ScreenEvent: a screen's init, render, input and closing.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** The base of the screen events. */
public class ScreenEvent extends Event {
    private final Screen screen;

    /** @param screen the screen */
    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    /** The screen. */
    public Screen getScreen() {
        return screen;
    }

    /** A screen's widgets are being set up. */
    public static class Init extends ScreenEvent {
        private final List<GuiEventListener> listenerList;
        private final Consumer<GuiEventListener> add;
        private final Consumer<GuiEventListener> remove;

        /**
         * @param screen       the screen
         * @param listenerList its widgets
         * @param add          adds a widget to it
         * @param remove       removes a widget from it
         */
        public Init(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add,
                    Consumer<GuiEventListener> remove) {
            super(screen);
            this.listenerList = listenerList;
            this.add = add;
            this.remove = remove;
        }

        /** Adds a widget to the screen. */
        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        /** After the screen's own init. */
        public static class Post extends Init {
            /**
             * @param screen       the screen
             * @param listenerList its widgets
             * @param add          adds a widget to it
             * @param remove       removes a widget from it
             */
            public Post(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add,
                        Consumer<GuiEventListener> remove) {
                super(screen, listenerList, add, remove);
            }
        }
    }

    /** A screen is drawn. */
    public static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final int mouseX;
        private final int mouseY;
        private final float partialTick;

        /**
         * @param screen      the screen
         * @param guiGraphics where to draw
         * @param mouseX      mouse x
         * @param mouseY      mouse y
         * @param partialTick fraction of the tick
         */
        public Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        /** Where to draw. */
        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        /** Mouse x. */
        public int getMouseX() {
            return mouseX;
        }

        /** Mouse y. */
        public int getMouseY() {
            return mouseY;
        }

        /** After the screen has drawn. */
        public static class Post extends Render {
            /**
             * @param screen      the screen
             * @param guiGraphics where to draw
             * @param mouseX      mouse x
             * @param mouseY      mouse y
             * @param partialTick fraction of the tick
             */
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** A mouse event on a screen. */
    public static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;

        /**
         * @param screen the screen
         * @param mouseX mouse x
         * @param mouseY mouse y
         */
        public MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        /** Mouse x. */
        public double getMouseX() {
            return mouseX;
        }

        /** Mouse y. */
        public double getMouseY() {
            return mouseY;
        }
    }

    /** The mouse wheel turns over a screen. */
    public static class MouseScrolled extends MouseInput {
        private final double scrollDelta;

        /**
         * @param screen      the screen
         * @param mouseX      mouse x
         * @param mouseY      mouse y
         * @param scrollDelta how far the wheel turned
         */
        public MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDelta) {
            super(screen, mouseX, mouseY);
            this.scrollDelta = scrollDelta;
        }

        /** How far the wheel turned. */
        public double getScrollDelta() {
            return scrollDelta;
        }

        /** Before the screen handles it; cancelling stops the screen seeing it. */
        @Cancelable
        public static class Pre extends MouseScrolled {
            /**
             * @param screen      the screen
             * @param mouseX      mouse x
             * @param mouseY      mouse y
             * @param scrollDelta how far the wheel turned
             */
            public Pre(Screen screen, double mouseX, double mouseY, double scrollDelta) {
                super(screen, mouseX, mouseY, scrollDelta);
            }
        }
    }

    /** A mouse button is pressed over a screen. */
    public static class MouseButtonPressed extends MouseInput {
        private final int button;

        /**
         * @param screen the screen
         * @param mouseX mouse x
         * @param mouseY mouse y
         * @param button the button
         */
        public MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen, mouseX, mouseY);
            this.button = button;
        }

        /** The button. */
        public int getButton() {
            return button;
        }

        /** Before the screen handles it; cancelling stops the screen seeing it. */
        @Cancelable
        public static class Pre extends MouseButtonPressed {
            /**
             * @param screen the screen
             * @param mouseX mouse x
             * @param mouseY mouse y
             * @param button the button
             */
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }

    /** A key is pressed on a screen. */
    public static class KeyPressed extends ScreenEvent {
        private final int keyCode;
        private final int scanCode;
        private final int modifiers;

        /**
         * @param screen    the screen
         * @param keyCode   the key
         * @param scanCode  the scan code
         * @param modifiers the modifier keys
         */
        public KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            this.scanCode = scanCode;
            this.modifiers = modifiers;
        }

        /** The key. */
        public int getKeyCode() {
            return keyCode;
        }

        /** The modifier keys. */
        public int getModifiers() {
            return modifiers;
        }

        /** Before the screen handles it; cancelling stops the screen seeing it. */
        @Cancelable
        public static class Pre extends KeyPressed {
            /**
             * @param screen    the screen
             * @param keyCode   the key
             * @param scanCode  the scan code
             * @param modifiers the modifier keys
             */
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
                super(screen, keyCode, scanCode, modifiers);
            }
        }
    }

    /** A screen closes. */
    public static class Closing extends ScreenEvent {
        /** @param screen the screen */
        public Closing(Screen screen) {
            super(screen);
        }
    }
}
