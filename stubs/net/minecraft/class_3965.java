// Stand-in for Minecraft's BlockHitResult (class_3965): a ray that hit (or missed) a block.
package net.minecraft;

public class class_3965 extends class_239 {
    /**
     * These are only stored: unlike Minecraft, this stub has no getDirection or isInside to read
     * them back.
     */
    private final class_2350 direction;
    private final class_2338 pos;
    private final boolean miss;
    private final boolean inside;

    public class_3965(class_243 location, class_2350 direction, class_2338 pos, boolean inside) {
        this(false, location, direction, pos, inside);
    }

    private class_3965(boolean miss, class_243 location, class_2350 direction, class_2338 pos, boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.pos = pos;
        this.inside = inside;
    }

    /** miss */
    public static class_3965 method_17778(class_243 location, class_2350 direction, class_2338 pos) {
        return new class_3965(true, location, direction, pos, false);
    }

    public class_2338 method_17777() {
        return pos;
    }

    @Override
    public class_240 method_17783() {
        return miss ? class_240.field_1333 : class_240.field_1332;
    }
}
