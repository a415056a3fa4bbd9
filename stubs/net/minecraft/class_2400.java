// Stand-in for Minecraft's SimpleParticleType (class_2400): a particle type with no options.
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    @Override
    public class_2400 getType() {
        return this;
    }
}
