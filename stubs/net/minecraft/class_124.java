// Stand-in for Minecraft's ChatFormatting (class_124): the colours and formats the mod uses.
package net.minecraft;

/**
 * Holds only ten of Minecraft's entries, so values() and ordinal() differ from Minecraft's.
 */
public enum class_124 {
    field_1064("DARK_PURPLE", '5', 0xAA00AA),
    field_1065("GOLD", '6', 0xFFAA00),
    field_1080("GRAY", '7', 0xAAAAAA),
    field_1063("DARK_GRAY", '8', 0x555555),
    field_1060("GREEN", 'a', 0x55FF55),
    field_1075("AQUA", 'b', 0x55FFFF),
    field_1061("RED", 'c', 0xFF5555),
    field_1076("LIGHT_PURPLE", 'd', 0xFF55FF),
    field_1054("YELLOW", 'e', 0xFFFF55),
    field_1067("BOLD", 'l', null);

    private final String name;
    private final char code;
    private final Integer color;

    class_124(String name, char code, Integer color) {
        this.name = name;
        this.code = code;
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    /** The RGB colour, or null for a format. */
    public Integer getColor() {
        return color;
    }

    public String getName() {
        return name.toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
