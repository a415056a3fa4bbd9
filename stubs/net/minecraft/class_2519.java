// Stand-in for Minecraft's StringTag (class_2519).
package net.minecraft;

public final class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) {
        this.value = value;
    }

    /** valueOf. */
    public static class_2519 method_23256(String value) {
        if (value == null) throw new NullPointerException("Null string not allowed");
        return new class_2519(value);
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public String method_10714() {
        return value;
    }

    @Override
    public class_2520 copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2519 s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // This stub always uses double quotes, while the game picks single quotes when a double
        // quote comes first.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
