// Stand-in for Minecraft's RelativeMovement (class_2709): which teleport coordinates are relative.
package net.minecraft;

public enum class_2709 {
    field_12400,
    field_12398,
    field_12403
}
