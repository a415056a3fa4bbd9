// Stand-in for ManasCore's ManasSkillInstance: one entity's learned copy of a skill and its state.
package io.github.manasmods.manascore.skill.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_6862;

/**
 * Holds one entity's state for a skill: mastery, toggle flag, per-mode cooldowns in seconds, flags
 * and an optional compound tag, while max mastery and mode count are asked of the wrapped skill.
 * Setters mark it dirty, and a storage update with sync clears the flag. The cooldown list grows
 * with zeros on demand, and an unset or out-of-range mode reads as zero.
 */
public class ManasSkillInstance {
    private final ManasSkill skill;
    private double mastery;
    private boolean toggled;
    private boolean temporary;
    private boolean subInstance;
    private boolean dirty;
    private class_2487 tag;
    /** Cooldown in seconds per mode. */
    private List<Integer> cooldowns = new ArrayList<>();

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public class_2960 getSkillId() {
        return skill == null ? null : skill.getRegistryName();
    }

    public class_2561 getChatDisplayName(boolean withBrackets) {
        return skill.getChatDisplayName(withBrackets);
    }

    public boolean is(class_6862<ManasSkill> tag) {
        return skill != null && skill.is(tag);
    }

    // ---- mastery ----

    public double getMastery() {
        return mastery;
    }

    public void setMastery(double mastery) {
        this.mastery = mastery;
        markDirty();
    }

    public int getMaxMastery() {
        return skill.getMaxMastery();
    }

    public boolean isMastered(class_1309 entity) {
        return mastery >= getMaxMastery();
    }

    public void addMasteryPoint(class_1309 entity) {
        skill.addMasteryPoint(this, entity);
    }

    public void onSkillMastered(class_1309 entity) {
        skill.onSkillMastered(this, entity);
    }

    // ---- toggles ----

    public boolean canBeToggled(class_1309 entity) {
        return skill.canBeToggled(this, entity);
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        markDirty();
    }

    public void onToggleOn(class_1309 entity) {
        skill.onToggleOn(this, entity);
    }

    public void onToggleOff(class_1309 entity) {
        skill.onToggleOff(this, entity);
    }

    // ---- modes and cooldowns ----

    public int getModes() {
        return skill.getModes(this);
    }

    public boolean canIgnoreCoolDown(class_1309 entity, int mode) {
        return skill.canIgnoreCoolDown(this, entity, mode);
    }

    public int getCoolDown(int mode) {
        return mode >= 0 && mode < cooldowns.size() && cooldowns.get(mode) != null ? cooldowns.get(mode) : 0;
    }

    public boolean onCoolDown(int mode) {
        return getCoolDown(mode) > 0;
    }

    public void setCoolDown(int seconds, int mode) {
        if (mode < 0) return;
        while (cooldowns.size() <= mode) cooldowns.add(0);
        cooldowns.set(mode, seconds);
        markDirty();
    }

    /** The same cooldown on every mode. */
    public void setCoolDowns(int seconds) {
        for (int mode = 0; mode < Math.max(1, getModes()); mode++) setCoolDown(seconds, mode);
    }

    public List<Integer> getCooldownList() {
        return cooldowns;
    }

    public void setCoolDownList(List<Integer> list) {
        this.cooldowns = new ArrayList<>(list);
        markDirty();
    }

    /** One second passes: every running cooldown drops by one. */
    public void decreaseCoolDowns() {
        for (int i = 0; i < cooldowns.size(); i++) {
            Integer value = cooldowns.get(i);
            if (value != null && value > 0) {
                cooldowns.set(i, value - 1);
                dirty = true;
            }
        }
    }

    // ---- flags and data ----

    public boolean isTemporarySkill() {
        return temporary;
    }

    public void setTemporarySkill(boolean temporary) {
        this.temporary = temporary;
    }

    public boolean isSubInstance() {
        return subInstance;
    }

    public void setSubInstance(boolean subInstance) {
        this.subInstance = subInstance;
    }

    public class_2487 getTag() {
        return tag;
    }

    public class_2487 getOrCreateTag() {
        if (tag == null) tag = new class_2487();
        return tag;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }
}
