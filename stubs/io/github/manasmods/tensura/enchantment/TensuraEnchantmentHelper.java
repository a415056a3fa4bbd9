// Stand-in for Tensura's enchantment helper: enchantment levels per item stack, by enchantment key.
package io.github.manasmods.tensura.enchantment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

public final class TensuraEnchantmentHelper {
    private static final Map<class_1799, Map<class_5321<class_1887>, Integer>> LEVELS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TensuraEnchantmentHelper() {
    }

    /**
     * The level argument is ignored, and only levels stored through setEnchantmentLevel count,
     * whereas Tensura reads the enchantments stored on the stack itself.
     */
    public static int getEnchantmentLevel(class_1937 level, class_5321<class_1887> enchantment, class_1799 stack) {
        if (stack == null) return 0;
        Map<class_5321<class_1887>, Integer> levels = LEVELS.get(stack);
        return levels == null ? 0 : levels.getOrDefault(enchantment, 0);
    }

    public static void setEnchantmentLevel(class_1799 stack, class_5321<class_1887> enchantment, int level) {
        LEVELS.computeIfAbsent(stack, s -> new HashMap<>()).put(enchantment, level);
    }
}
