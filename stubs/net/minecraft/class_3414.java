// Stand-in for Minecraft's SoundEvent (class_3414): a sound id.
package net.minecraft;

/**
 * Holds only the id; the game's SoundEvent also has an optional fixed range.
 */
public final class class_3414 {
    private final class_2960 location;

    private class_3414(class_2960 location) {
        this.location = location;
    }

    /** createVariableRangeEvent. */
    public static class_3414 method_47908(class_2960 location) {
        return new class_3414(location);
    }

    public static class_3414 of(class_2960 location) {
        return method_47908(location);
    }

    public class_2960 location() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
