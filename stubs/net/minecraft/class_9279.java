// Stand-in for Minecraft's CustomData (class_9279): an item's free-form NBT, kept as a private copy.
package net.minecraft;

public final class class_9279 {
    private final class_2487 tag;

    private class_9279(class_2487 tag) {
        this.tag = tag;
    }

    /** of: copies the tag. */
    public static class_9279 method_57456(class_2487 tag) {
        return new class_9279(tag.copy());
    }

    /** copyTag. */
    public class_2487 method_57461() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9279 d && d.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
