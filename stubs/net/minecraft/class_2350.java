// Stand-in for Minecraft's Direction (class_2350).
package net.minecraft;

/**
 * Has none of the game's opposite, axis or lookup methods.
 */
public enum class_2350 {
    field_11033(0, -1, 0, "down"),
    field_11036(0, 1, 0, "up"),
    field_11043(0, 0, -1, "north"),
    field_11035(0, 0, 1, "south"),
    field_11039(-1, 0, 0, "west"),
    field_11034(1, 0, 0, "east");

    final int stepX;
    final int stepY;
    final int stepZ;
    private final String name;

    class_2350(int stepX, int stepY, int stepZ, String name) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
