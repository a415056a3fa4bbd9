// Stand-in for Minecraft's ParticleOptions (class_2394): what a particle packet carries.
package net.minecraft;

public interface class_2394 {
    class_2396<?> getType();
}
