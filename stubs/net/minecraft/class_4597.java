// Stand-in for Minecraft's MultiBufferSource (class_4597): where renderers get buffers; nothing is drawn.
package net.minecraft;

public interface class_4597 {
}
