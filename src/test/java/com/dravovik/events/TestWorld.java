package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import host.Game;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1569;
import net.minecraft.class_1665;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_7923;

/** Shared world pieces for the barrier tests: configured types and mobs as the game registers them. */
public final class TestWorld {
    private TestWorld() {
    }

    /** A hostile mob. */
    public static final class Zombie extends class_1308 implements class_1569 {
        public Zombie(class_1299<? extends class_1308> type, class_1937 level) {
            super(type, level);
        }
    }

    public static final class_1299<Zombie> ZOMBIE = class_2378.method_10230(class_7923.field_41177,
            class_2960.method_60655("minecraft", "zombie"), new class_1299<>("zombie", Zombie::new, 0.6F, 1.95F));
    public static final class_1299<class_1308> COW = class_2378.method_10230(class_7923.field_41177,
            class_2960.method_60655("minecraft", "cow"), new class_1299<>("cow", class_1308::new, 0.9F, 1.4F));

    /** An arrow, as the game registers it. */
    public static final class Arrow extends class_1665 {
        public Arrow(class_1299<? extends class_1665> type, class_1937 level) {
            super(type, level);
        }
    }

    public static final class_1299<Arrow> ARROW = class_2378.method_10230(class_7923.field_41177,
            class_2960.method_60655("minecraft", "arrow"), new class_1299<>("arrow", Arrow::new, 0.5F, 0.5F));

    /** A barrier type as barriers.json would define it: rated at radius 5, no regeneration, no cooldown. */
    public static BarriersConfig.BarrierType type(String name) {
        BarriersConfig.BarrierType t = new BarriersConfig.BarrierType();
        t.radius = 5;
        t.integrityRegenPerSecond = 0;
        t.castCooldownSeconds = 0;
        t.maxPerPlayer = 0;
        BarriersConfig.get().types.put(name, t);
        return t;
    }

    /** An entity of the type created and added to the level at a position. */
    public static <T extends class_1297> T spawn(Game game, class_1299<T> type, double x, double y, double z) {
        T entity = type.method_5883(game.level);
        entity.method_5808(x, y, z, 0, 0);
        game.level.method_8649(entity);
        return entity;
    }

    /** A damage source of the given damage type id, caused by the attacker (may be null). */
    public static class_1282 damage(String typeId, class_1297 attacker) {
        class_5321<class_8110> key = class_5321.method_29179(class_7924.field_42534, class_2960.method_60654(typeId));
        return new class_1282(new class_6880.class_6883<>(key, new class_8110(typeId, 0.1F)), attacker, attacker);
    }

    public static Barrier barrier(int id) {
        return BarrierManager.byId(id);
    }

    public static class_243 at(double x, double y, double z) {
        return new class_243(x, y, z);
    }
}
