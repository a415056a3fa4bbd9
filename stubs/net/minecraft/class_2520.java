// Stand-in for Minecraft's Tag (class_2520): one NBT value.
package net.minecraft;

public interface class_2520 {
    /** getId: 1 byte .. 6 double, 8 string, 9 list, 10 compound, 11 int array. */
    byte getId();

    /** getAsString. */
    String method_10714();

    /** copy. */
    class_2520 copy();
}
