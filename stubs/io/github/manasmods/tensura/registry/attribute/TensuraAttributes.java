// Stand-in for Tensura's attributes, registered by id into the attribute registry.
package io.github.manasmods.tensura.registry.attribute;

import io.github.manasmods.tensura.TensuraAttributeRegister;

import net.minecraft.class_1320;
import net.minecraft.class_6880;

public final class TensuraAttributes {
    public static final class_6880<class_1320> MAX_SPIRITUAL_HEALTH = of("max_spiritual_health", 100.0, 0.0, 1.0E9);
    public static final class_6880<class_1320> MAGICULE_REGENERATION_MULTIPLIER = of("magicule_regeneration_multiplier", 1.0, 0.0, 1024.0);
    public static final class_6880<class_1320> AURA_REGENERATION_MULTIPLIER = of("aura_regeneration_multiplier", 1.0, 0.0, 1024.0);
    public static final class_6880<class_1320> AUTO_MELEE_DODGE_CHANCE = of("auto_melee_dodge_chance", 0.0, 0.0, 100.0);
    public static final class_6880<class_1320> AUTO_PROJECTILE_DODGE_CHANCE = of("auto_projectile_dodge_chance", 0.0, 0.0, 100.0);
    public static final class_6880<class_1320> DODGE_NEGATE_CHANCE = of("dodge_negate_chance", 0.0, 0.0, 100.0);
    public static final class_6880<class_1320> RESISTANCE_DEGRADATION = of("resistance_degradation", 0.0, 0.0, 1.0);
    public static final class_6880<class_1320> CHANT_SPEED = of("chant_speed", 1.0, 0.0, 1024.0);
    public static final class_6880<class_1320> HEIGHT_MULTIPLIER = of("height_multiplier", 1.0, 0.0625, 16.0);
    public static final class_6880<class_1320> PRESENCE_SENSE = of("presence_sense", 0.0, 0.0, 1024.0);
    public static final class_6880<class_1320> PRESENCE_CONCEALMENT = of("presence_concealment", 0.0, 0.0, 1024.0);

    private TensuraAttributes() {
    }

    private static class_6880<class_1320> of(String path, double defaultValue, double min, double max) {
        return TensuraAttributeRegister.registerPlayerAttribute("tensura", path, "tensura.attribute." + path,
                defaultValue, min, max, true, class_1320.class_9764.field_51885);
    }
}
