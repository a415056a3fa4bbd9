// Stand-in for Minecraft's BlockPos (class_2338) and its Mutable (class_2339).
package net.minecraft;

public class class_2338 extends class_2382 {
    // asLong packing: x and z in 26 bits each, y in 12 bits.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing(x, y, z): the block holding a point. */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static class_2338 method_49638(class_243 v) {
        return method_49637(v.field_1352, v.field_1351, v.field_1350);
    }

    private static long pack(int x, int y, int z) {
        long mask = (1L << XZ_BITS) - 1;
        return ((x & mask) << (XZ_BITS + Y_BITS)) | ((z & mask) << Y_BITS) | (y & ((1L << Y_BITS) - 1));
    }

    /** fromLong. */
    public static class_2338 method_10092(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new class_2338(x, y, z);
    }

    /** asLong. */
    public long method_10063() {
        return pack(x, y, z);
    }

    /**
     * This always makes a new object, so a zero offset still gives a different instance. The
     * game's BlockPos returns the same object when every offset is zero.
     */
    private class_2338 offset(int dx, int dy, int dz) {
        return new class_2338(x + dx, y + dy, z + dz);
    }

    public class_2338 method_10086(int n) {
        return offset(0, n, 0);
    }

    public class_2338 method_10074() {
        return offset(0, -1, 0);
    }

    public class_2338 method_10093(class_2350 dir) {
        return offset(dir.stepX, dir.stepY, dir.stepZ);
    }

    /** immutable: a fixed copy (a Mutable may change later). */
    public class_2338 method_10062() {
        return this;
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339(double x, double y, double z) {
            super((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public class_2339 set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2339 method_10098(class_2350 dir) {
            return set(x + dir.stepX, y + dir.stepY, z + dir.stepZ);
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}
