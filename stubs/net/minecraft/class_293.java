// Stand-in for Minecraft's VertexFormat (class_293) and its draw modes.
package net.minecraft;

public final class class_293 {
    private final String name;

    class_293(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum class_5596 {
        field_27379,
        field_29344
    }
}
