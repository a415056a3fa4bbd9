// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer (class_756): the base of item renderers; draws nothing.
package net.minecraft;

public class class_756 {
}
