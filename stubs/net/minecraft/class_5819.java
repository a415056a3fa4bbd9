// Stand-in for Minecraft's RandomSource (class_5819).
package net.minecraft;

import java.util.Random;

/**
 * Only three draws exist; Minecraft's RandomSource also has nextFloat, nextBoolean and setSeed.
 */
public interface class_5819 {
    /** create: a fresh source (levels hold one). */
    static class_5819 method_43047() {
        Random r = new Random();
        return new class_5819() {
            @Override
            public double method_43058() {
                return r.nextDouble();
            }

            @Override
            public int method_43048(int bound) {
                return r.nextInt(bound);
            }

            @Override
            public long method_43055() {
                return r.nextLong();
            }
        };
    }

    double method_43058();

    long method_43055();

    /** nextInt(bound). */
    int method_43048(int bound);
}
