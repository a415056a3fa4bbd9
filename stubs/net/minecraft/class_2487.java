// Stand-in for Minecraft's CompoundTag (class_2487): named tags, with the game's typed getters and defaults.
package net.minecraft;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    private static final byte BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, COMPOUND = 10, INT_ARRAY = 11;

    /**
     * Keys keep their insertion order here, so getAllKeys and toString follow it; the game's
     * CompoundTag is backed by a HashMap, whose order is not defined.
     */
    private final Map<String, class_2520> tags = new LinkedHashMap<>();

    /** A number or int array value (the game's numeric and array tag types). */
    private record Value(byte type, Object value) implements class_2520 {
        @Override
        public byte getId() {
            return type;
        }

        @Override
        public String method_10714() {
            return value instanceof int[] a ? Arrays.toString(a) : String.valueOf(value);
        }

        @Override
        public class_2520 copy() {
            return value instanceof int[] a ? new Value(type, a.clone()) : this;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Value v && v.type == type
                    && (value instanceof int[] a ? v.value instanceof int[] b && Arrays.equals(a, b) : value.equals(v.value));
        }

        @Override
        public int hashCode() {
            return value instanceof int[] a ? Arrays.hashCode(a) : value.hashCode();
        }

        @Override
        public String toString() {
            return method_10714();
        }
    }

    /** getAllKeys. */
    public Set<String> method_10541() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** put: returns the tag it replaced. */
    public class_2520 method_10566(String key, class_2520 tag) {
        if (tag == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    /** get: null when absent. */
    public class_2520 get(String key) {
        return tags.get(key);
    }

    public boolean method_10545(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void method_10569(String key, int v) {
        tags.put(key, new Value(INT, v));
    }

    public void method_10544(String key, long v) {
        tags.put(key, new Value(LONG, v));
    }

    public void method_10548(String key, float v) {
        tags.put(key, new Value(FLOAT, v));
    }

    public void method_10549(String key, double v) {
        tags.put(key, new Value(DOUBLE, v));
    }

    public void method_10556(String key, boolean v) {
        tags.put(key, new Value(BYTE, (byte) (v ? 1 : 0)));
    }

    public void method_10582(String key, String v) {
        tags.put(key, class_2519.method_23256(v));
    }

    public void method_10539(String key, int[] v) {
        tags.put(key, new Value(INT_ARRAY, v));
    }

    /** putUUID: stored as four ints, like the game. */
    public void method_25927(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        method_10539(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof Number n ? n : 0;
    }

    public int method_10550(String key) {
        return number(key).intValue();
    }

    public long method_10537(String key) {
        return number(key).longValue();
    }

    public float method_10583(String key) {
        return number(key).floatValue();
    }

    public double method_10574(String key) {
        return number(key).doubleValue();
    }

    public boolean method_10577(String key) {
        return number(key).byteValue() != 0;
    }

    public String method_10558(String key) {
        return tags.get(key) instanceof class_2519 s ? s.method_10714() : "";
    }

    public int[] method_10561(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof int[] a ? a : new int[0];
    }

    public class_2487 method_10562(String key) {
        return tags.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getList: the list only if its elements are of the asked type (or it is empty). */
    public class_2499 method_10554(String key, int type) {
        if (tags.get(key) instanceof class_2499 l && (l.isEmpty() || l.elementType() == type)) return l;
        return new class_2499();
    }

    public boolean method_25928(String key) {
        return method_10561(key).length == 4 && tags.get(key).getId() == INT_ARRAY;
    }

    public UUID method_25926(String key) {
        int[] a = method_10561(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    @Override
    public byte getId() {
        return COMPOUND;
    }

    @Override
    public String method_10714() {
        return toString();
    }

    @Override
    public class_2487 copy() {
        class_2487 copy = new class_2487();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /**
     * Values print raw here, for example {a:1,b:[1, 2]}, while the game writes SNBT with type
     * suffixes and quoting, such as {a:1b,b:[I;1,2]}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
