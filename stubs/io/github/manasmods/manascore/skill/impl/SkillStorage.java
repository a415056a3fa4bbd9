// Stand-in for ManasCore's SkillStorage: the skills one entity has learned, keyed by skill id.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public class SkillStorage {
    private final WeakReference<class_1309> owner;
    private final Map<class_2960, ManasSkillInstance> skills = new LinkedHashMap<>();
    /** Skills whose key press was let through and whose key is still down. */
    private final Set<class_2960> held = new HashSet<>();
    private int ticks;

    public SkillStorage(class_1309 owner) {
        this.owner = new WeakReference<>(owner);
    }

    public class_1309 getOwner() {
        return owner.get();
    }

    public Collection<ManasSkillInstance> getLearnedSkills() {
        return Collections.unmodifiableCollection(skills.values());
    }

    public Optional<ManasSkillInstance> getSkill(class_2960 id) {
        return Optional.ofNullable(id == null ? null : skills.get(id));
    }

    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return skill == null ? Optional.empty() : getSkill(skill.getRegistryName());
    }

    public boolean learnSkill(ManasSkill skill) {
        return learnSkill(skill.createDefaultInstance());
    }

    /** Learns the instance unless the skill is already known or refuses the entity. */
    public boolean learnSkill(ManasSkillInstance instance) {
        class_2960 id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        class_1309 entity = getOwner();
        if (!instance.getSkill().canLearnSkill(instance, entity)) return false;
        skills.put(id, instance);
        instance.getSkill().onLearnSkill(instance, entity);
        instance.markDirty();
        return true;
    }

    /** Stores the instance as this entity's copy of its skill; sync is immediate in one process. */
    public boolean updateSkill(ManasSkillInstance instance, boolean sync) {
        class_2960 id = instance.getSkillId();
        if (id == null) return false;
        skills.put(id, instance);
        if (sync) instance.resetDirty();
        return true;
    }

    public boolean forgetSkill(ManasSkill skill) {
        return forgetSkill(skill.getRegistryName(), null);
    }

    public boolean forgetSkill(class_2960 id) {
        return forgetSkill(id, null);
    }

    /** Removes the skill; the message, if any, goes to the entity. */
    public boolean forgetSkill(class_2960 id, class_2561 message) {
        ManasSkillInstance removed = id == null ? null : skills.remove(id);
        if (removed == null) return false;
        held.remove(id);
        class_1309 entity = getOwner();
        removed.getSkill().onForgetSkill(removed, entity);
        if (message != null && entity != null) entity.method_43496(message);
        return true;
    }

    public boolean isHeld(class_2960 id) {
        return held.contains(id);
    }

    public void setHeld(class_2960 id, boolean down) {
        if (down) held.add(id);
        else held.remove(id);
    }

    /** One game tick: cooldowns count down in seconds. */
    public void tick() {
        if (++ticks % 20 != 0) return;
        for (ManasSkillInstance instance : skills.values()) instance.decreaseCoolDowns();
    }
}
