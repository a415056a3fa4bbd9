package com.dravovik.skill;

import com.dravovik.data.CustomPreset;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.platform.Net;
import dev.architectury.registry.registries.DeferredRegister;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Test moves shared by the skill, magic and design tests: learning, keys, payloads, messages. */
public final class Play {
    private Play() {
    }

    public static ManasSkillInstance learn(Game game, ManasSkill skill) {
        SkillHelper.learnSkill(game.player, skill);
        return SkillAPI.getSkillsFrom(game.player).getSkill(skill).orElseThrow();
    }

    /** Learns a skill by id; a Tensura skill the stand-in registry lacks is registered first, as Tensura would. */
    public static ManasSkillInstance learn(Game game, String id) {
        class_2960 key = class_2960.method_60654(id);
        if (!SkillAPI.getSkillRegistry().contains(key)) {
            DeferredRegister<ManasSkill> reg = DeferredRegister.create(key.method_12836(), SkillAPI.getSkillRegistryKey());
            reg.register(key.method_12832(), () -> new Skill(Skill.SkillType.COMMON));
            reg.register();
        }
        return learn(game, SkillAPI.getSkillRegistry().get(key));
    }

    public static void master(ManasSkillInstance instance) {
        instance.setMastery(instance.getMaxMastery());
    }

    public static void magicules(Game game, double amount) {
        TensuraStorages.getExistenceFrom(game.player).setMaxMagicule(amount);
        TensuraStorages.getExistenceFrom(game.player).setMagicule(amount);
    }

    /** Press, then release, the skill key in a mode (no hold). */
    public static boolean tap(Game game, ManasSkill skill, int mode) {
        boolean pressed = SkillAPI.skillKeyPressed(game.player, skill.getRegistryName(), 0, mode);
        SkillAPI.skillKeyReleased(game.player, skill.getRegistryName(), 0, 0, mode);
        return pressed;
    }

    /** Press, hold for the ticks (the game ticking under the hold), then release. */
    public static void hold(Game game, ManasSkill skill, int mode, int ticks) {
        class_2960 id = skill.getRegistryName();
        SkillAPI.skillKeyPressed(game.player, id, 0, mode);
        for (int t = 1; t <= ticks; t++) {
            game.tick(1);
            SkillAPI.skillKeyHeld(game.player, id, t, mode);
        }
        SkillAPI.skillKeyReleased(game.player, id, ticks, 0, mode);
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
