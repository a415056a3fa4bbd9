package com.dravovik.skill;

import com.dravovik.data.CustomPreset;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.platform.Net;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Test pieces shared by the skill, magic and design tests: designs, payloads, messages, screen data, mobs. */
public final class Play {
    private Play() {
    }

    public static void master(ManasSkillInstance instance) {
        instance.setMastery(instance.getMaxMastery());
    }

    /** A design the editor would send: integrity only (1 point) unless modifiers are added. */
    public static CustomPreset design(String shape, double radius, int integrity) {
        CustomPreset p = new CustomPreset();
        p.shape = shape;
        p.radius = radius;
        p.integrityLevel = integrity;
        return p;
    }

    public static void save(int slot, CustomPreset design) {
        Net.toServer(new SaveBarrierPresetPayload(slot, false, design));
    }

    /** Messages shown since index `from`, joined for assertions. */
    public static String said(Game game, int from) {
        return String.join(" | ", game.messagesFrom(from));
    }

    /** The payload a client screen holds as its data (the last one the server sent it). */
    public static <T> T screenData(Game game, Class<?> screen, Class<T> type) {
        if (!screen.isInstance(game.client.field_1755)) throw new AssertionError("open screen: " + game.client.field_1755);
        try {
            var field = screen.getDeclaredField("data");
            field.setAccessible(true);
            return type.cast(field.get(game.client.field_1755));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static class_1299<class_1308> mobType;

    /** A plain mob added to the level at a spot (its type registered once, as the game's own). */
    public static class_1308 mob(Game game, double x, double y, double z) {
        if (mobType == null) {
            mobType = class_2378.method_10230(class_7923.field_41177, class_2960.method_60655("minecraft", "pig"),
                    new class_1299<>("pig", null, 0.9F, 0.9F));
        }
        class_1308 mob = new class_1308(mobType, game.level);
        mob.method_5814(x, y, z);
        game.level.method_8649(mob);
        return mob;
    }
}
