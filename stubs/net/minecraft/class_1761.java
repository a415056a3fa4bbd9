// Stand-in for Minecraft's CreativeModeTab (class_1761): a titled tab with an icon and the items it lists.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public class class_1761 {
    private final class_2561 title;
    private final Supplier<class_1799> icon;
    private final List<Supplier<class_1799>> displayItems = new ArrayList<>();

    public class_1761(class_2561 title, Supplier<class_1799> icon) {
        this.title = title;
        this.icon = icon;
    }

    public void addDisplayItem(Supplier<class_1799> item) {
        displayItems.add(item);
    }

    public class_2561 method_7737() {
        return title;
    }

    public class_1799 method_7747() {
        return icon.get();
    }

    /**
     * Calls every supplier on each call. The game's tab returns the items it stored when its
     * contents were last built.
     */
    public Collection<class_1799> method_47313() {
        List<class_1799> items = new ArrayList<>();
        for (Supplier<class_1799> item : displayItems) items.add(item.get());
        return items;
    }
}
