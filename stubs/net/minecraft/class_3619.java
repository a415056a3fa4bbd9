// Stand-in for Minecraft's PushReaction (class_3619): how pistons treat a block.
package net.minecraft;

public enum class_3619 {
    field_15974,
    field_15972
}
