// Stand-in for Tensura's effect registry: effects registered by id into the effect registry.
package io.github.manasmods.tensura.registry.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.class_1291;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_4081;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

public final class TensuraMobEffects {
    public static final class_2960 ANTI_MAGIC = register("anti_magic", class_4081.field_18272, 0x6A0DAD);
    public static final class_2960 TRUE_BLINDNESS = register("true_blindness", class_4081.field_18272, 0x101010);
    public static final class_2960 INFINITE_IMPRISONMENT = register("infinite_imprisonment", class_4081.field_18272, 0x2B2B6B);
    public static final class_2960 BEAST_TRANSFORMATION = register("beast_transformation", class_4081.field_18271, 0x8B4513);
    public static final class_2960 DROWSINESS = register("drowsiness", class_4081.field_18272, 0x9999CC);
    public static final class_2960 INSTANT_REGENERATION = register("instant_regeneration", class_4081.field_18271, 0xFF6699);
    public static final class_2960 LUST_EMBRACEMENT = register("lust_embracement", class_4081.field_18272, 0xFF1493);
    public static final class_2960 MOVEMENT_INTERFERENCE = register("movement_interference", class_4081.field_18272, 0x556B2F);
    public static final class_2960 RAMPAGE = register("rampage", class_4081.field_18271, 0xB22222);
    // Named by the mod only by id: the barrier effects Domain strips, and those barrier modifiers apply.
    public static final class_2960 MAGIC_BARRIER = register("magic_barrier", class_4081.field_18271, 0x7FB2FF);
    public static final class_2960 PHYSICAL_BARRIER = register("physical_barrier", class_4081.field_18271, 0xC0C0C0);
    public static final class_2960 REINFORCEMENT = register("reinforcement", class_4081.field_18271, 0xFFA500);
    public static final class_2960 ANTI_SKILL = register("anti_skill", class_4081.field_18272, 0x4B0082);
    public static final class_2960 OPPRESSION = register("oppression", class_4081.field_18272, 0x5A5A5A);
    public static final class_2960 SPATIAL_BLOCKADE = register("spatial_blockade", class_4081.field_18272, 0x3F3FBF);

    private TensuraMobEffects() {
    }

    /** The registered holder for an effect id. */
    public static class_6880<class_1291> getReference(class_2960 effect) {
        return class_7923.field_41174.method_55841(effect)
                .orElseThrow(() -> new IllegalArgumentException("Unknown effect " + effect));
    }

    private static class_2960 register(String path, class_4081 category, int color) {
        class_2960 id = class_2960.method_60655("tensura", path);
        class_2378.method_10230(class_7923.field_41174, id, new TensuraMobEffect(category, color));
        return id;
    }
}
