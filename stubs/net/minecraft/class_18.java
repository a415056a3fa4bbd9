// Stand-in for Minecraft's SavedData (class_18) and its Factory (class_8645): data saved with a level.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class class_18 {
    private boolean dirty;

    /** save */
    public abstract class_2487 method_75(class_2487 tag, class_7225.class_7874 registries);

    /** setDirty() */
    public void method_80() {
        method_78(true);
    }

    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean method_79() {
        return dirty;
    }

    /** How to make the data new and how to read it back; the data-fixer type is unused here. */
    public static final class class_8645<T extends class_18> {
        final Supplier<T> constructor;
        final BiFunction<class_2487, class_7225.class_7874, T> deserializer;

        public class_8645(Supplier<T> constructor, BiFunction<class_2487, class_7225.class_7874, T> deserializer,
                Object fixType) {
            this.constructor = constructor;
            this.deserializer = deserializer;
        }
    }
}
