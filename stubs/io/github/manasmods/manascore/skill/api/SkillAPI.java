// Stand-in for ManasCore's SkillAPI: the skill registry, per-entity storage and the skill key path.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

public final class SkillAPI {
    private static final class_5321<class_2378<ManasSkill>> KEY =
            class_5321.method_29180(class_2960.method_60655("manascore", "skills"));
    private static final SkillRegistry REGISTRY = new SkillRegistry();
    private static final Map<class_1309, SkillStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        // Skills tick with their entity, as ManasCore's living-tick hook does.
        class_1297.TICK_HOOKS.add(entity -> {
            if (entity instanceof class_1309 living) tick(living);
        });
    }

    private SkillAPI() {
    }

    public static class_5321<class_2378<ManasSkill>> getSkillRegistryKey() {
        return KEY;
    }

    public static SkillRegistry getSkillRegistry() {
        return REGISTRY;
    }

    public static SkillStorage getSkillsFrom(class_1309 entity) {
        return STORAGES.computeIfAbsent(entity, SkillStorage::new);
    }

    /** One game tick for an entity's skills (cooldowns); run from every entity tick. */
    public static void tick(class_1309 entity) {
        SkillStorage storage = STORAGES.get(entity);
        if (storage != null) storage.tick();
    }

    // ---- the skill key path (the host launcher and tests call these) ----

    /** Key press: ACTIVATE_SKILL may veto, then the cooldown and the skill's own check, then onPressed. */
    public static boolean skillKeyPressed(class_1309 entity, class_2960 skillId, int keyNumber, int mode) {
        SkillStorage storage = getSkillsFrom(entity);
        ManasSkillInstance instance = storage.getSkill(skillId).orElse(null);
        if (instance == null) return false;
        Changeable<ManasSkillInstance> changeable = Changeable.of(instance);
        EventResult result = SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(changeable, entity, keyNumber, mode);
        if (result.isFalse() || changeable.get() == null) return false;
        instance = changeable.get();
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (!instance.getSkill().canActivateSkill(instance, entity, mode)) return false;
        instance.getSkill().onPressed(instance, entity, keyNumber, mode);
        storage.setHeld(skillId, true);
        storage.updateSkill(instance, true);
        return true;
    }

    /** Key held for heldTicks; only a press that went through is held. Returns whether the hold goes on. */
    public static boolean skillKeyHeld(class_1309 entity, class_2960 skillId, int heldTicks, int mode) {
        SkillStorage storage = getSkillsFrom(entity);
        ManasSkillInstance instance = storage.getSkill(skillId).orElse(null);
        if (instance == null || !storage.isHeld(skillId)) return false;
        if (heldTicks > instance.getSkill().getMaxHeldTime(instance, entity)) return false;
        boolean going = instance.getSkill().onHeld(instance, entity, heldTicks, mode);
        storage.updateSkill(instance, true);
        return going;
    }

    /** Key released after heldTicks; ends a hold that a press started. */
    public static boolean skillKeyReleased(class_1309 entity, class_2960 skillId, int heldTicks, int keyNumber, int mode) {
        SkillStorage storage = getSkillsFrom(entity);
        ManasSkillInstance instance = storage.getSkill(skillId).orElse(null);
        if (instance == null || !storage.isHeld(skillId)) return false;
        storage.setHeld(skillId, false);
        instance.getSkill().onRelease(instance, entity, heldTicks, keyNumber, mode);
        storage.updateSkill(instance, true);
        return true;
    }

    /** Toggle key: TOGGLE_SKILL may veto; flips the toggle and calls onToggleOn / onToggleOff. */
    public static boolean skillToggled(class_1309 entity, class_2960 skillId) {
        SkillStorage storage = getSkillsFrom(entity);
        ManasSkillInstance instance = storage.getSkill(skillId).orElse(null);
        if (instance == null || !instance.canBeToggled(entity)) return false;
        Changeable<ManasSkillInstance> changeable = Changeable.of(instance);
        if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(changeable, entity).isFalse()) return false;
        instance.setToggled(!instance.isToggled());
        if (instance.isToggled()) instance.onToggleOn(entity);
        else instance.onToggleOff(entity);
        storage.updateSkill(instance, true);
        return true;
    }

    /** The skill registry: a game registry (DeferredRegister fills it by key) plus tag bindings (what tag files give). */
    public static final class SkillRegistry {
        private final class_2378<ManasSkill> registry = new class_2378<>(KEY);
        private final Map<class_6862<ManasSkill>, Set<ManasSkill>> tags = new HashMap<>();

        private SkillRegistry() {
            class_7923.field_41167.register(KEY.method_29177(), registry);
        }

        public ManasSkill get(class_2960 id) {
            return registry.method_10223(id);
        }

        public boolean contains(class_2960 id) {
            return registry.method_10250(id);
        }

        public class_2960 getId(ManasSkill skill) {
            return registry.method_10221(skill);
        }

        public synchronized void bindTag(class_6862<ManasSkill> tag, ManasSkill skill) {
            tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>())).add(skill);
        }

        public synchronized boolean isInTag(ManasSkill skill, class_6862<ManasSkill> tag) {
            Set<ManasSkill> members = tags.get(tag);
            return members != null && members.contains(skill);
        }
    }
}
