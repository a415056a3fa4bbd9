// Stand-in for Minecraft's EntityType (class_1299): a factory and a size per type.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = vanilla(new class_1299<>("player", null, 0.6F, 1.8F));
    public static final class_1299<class_8150> field_42623 = vanilla(new class_1299<>("interaction", class_8150::new, 0.0F, 0.0F));

    /** The game's own types are in the entity-type registry under minecraft ids. */
    private static <T extends class_1297> class_1299<T> vanilla(class_1299<T> type) {
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60655("minecraft", type.name), type);
    }

    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 level);
    }

    private final String name;
    @Nullable
    private final class_4049<T> factory;
    private final float width;
    private final float height;
    private final Set<class_6862<class_1299<?>>> tags = new HashSet<>();

    public class_1299(String name, @Nullable class_4049<T> factory, float width, float height) {
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    /** create: a new entity of this type in the level, not yet added to it. */
    @Nullable
    public T method_5883(class_1937 level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** is(tag) */
    public boolean method_20210(class_6862<class_1299<?>> tag) {
        return tags.contains(tag);
    }

    /** Puts this type in a tag, as the game's tag data files would. */
    public class_1299<T> addTag(class_6862<class_1299<?>> tag) {
        tags.add(tag);
        return this;
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    @Override
    public String toString() {
        return name;
    }
}
