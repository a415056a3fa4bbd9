// Stand-in for Minecraft's NeutralMob (class_5354): marker for mobs that fight back when angered.
package net.minecraft;

public interface class_5354 {
}
