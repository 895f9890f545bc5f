// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeColor (SRG names kept): the 16 dye colours with their ids and names.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE("white"), ORANGE("orange"), MAGENTA("magenta"), LIGHT_BLUE("light_blue"), YELLOW("yellow"), LIME("lime"),
    PINK("pink"), GRAY("gray"), LIGHT_GRAY("light_gray"), CYAN("cyan"), PURPLE("purple"), BLUE("blue"),
    BROWN("brown"), GREEN("green"), RED("red"), BLACK("black");

    private final String name;

    DyeColor(String name) {
        this.name = name;
    }

    /** getId. */
    public int m_41060_() { return ordinal(); }

    /** byId: the colour of an id, white for an unknown one. */
    public static DyeColor m_41053_(int id) {
        DyeColor[] all = values();
        return id >= 0 && id < all.length ? all[id] : WHITE;
    }

    /** getName. */
    public String m_41065_() { return name; }
}
