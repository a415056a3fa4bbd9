// Stand-in for Minecraft's StringRepresentable (class_3542).
package net.minecraft;

public interface class_3542 {
    /** getSerializedName. */
    String method_15434();
}
