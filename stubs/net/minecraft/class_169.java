// Stand-in for Minecraft's LootContextParam (class_169): a typed key for loot parameters.
package net.minecraft;

public final class class_169<T> {
    private final String name;

    public class_169(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
