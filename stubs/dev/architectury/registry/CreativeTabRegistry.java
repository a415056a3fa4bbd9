// Stand-in for Architectury's CreativeTabRegistry: builds tabs and appends items to their display list.
package dev.architectury.registry;

import java.util.function.Supplier;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

public final class CreativeTabRegistry {
    private CreativeTabRegistry() {
    }

    public static class_1761 create(class_2561 title, Supplier<class_1799> icon) {
        return new class_1761(title, icon);
    }

    /** Items are resolved when the tab is shown, so they may be registered after this call. */
    @SafeVarargs
    public static void append(Supplier<class_1761> tab, Supplier<? extends class_1792>... items) {
        for (Supplier<? extends class_1792> item : items) {
            tab.get().addDisplayItem(() -> new class_1799(item.get()));
        }
    }
}
