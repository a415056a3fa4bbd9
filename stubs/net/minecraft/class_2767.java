// Stand-in for Minecraft's ClientboundSoundPacket (class_2767): a sound sent to one player.
package net.minecraft;

public record class_2767(class_6880<class_3414> sound, class_3419 source, double x, double y, double z,
        float volume, float pitch, long seed) {
}
