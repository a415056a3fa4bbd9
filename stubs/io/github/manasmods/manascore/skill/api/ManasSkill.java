// Stand-in for ManasCore's ManasSkill: a registered skill and the hooks the key path and storage call.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_6862;

/**
 * Base skill type whose name, icon and tag checks look up the skill's id in SkillAPI's registry,
 * while the hooks give fixed defaults (one mode, 100 max mastery, no toggling, a hold that stops
 * at once) for subclasses to override. addMasteryPoint raises mastery by one up to the maximum and
 * fires onSkillMastered only on the call that reaches it.
 */
public class ManasSkill {

    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    /** The id this skill was registered under; null before registration. */
    public class_2960 getRegistryName() {
        return SkillAPI.getSkillRegistry().getId(this);
    }

    public class_2561 getName() {
        class_2960 id = getRegistryName();
        return id == null ? class_2561.method_43470(getClass().getSimpleName())
                : class_2561.method_43471(id.method_12836() + ".skill." + id.method_12832().replace('/', '.'));
    }

    public class_2561 getChatDisplayName(boolean withBrackets) {
        class_2561 name = getName();
        return withBrackets ? class_2561.method_43470("[").method_10852(name).method_27693("]") : name;
    }

    public class_2960 getSkillIcon() {
        class_2960 id = getRegistryName();
        return id == null ? null : class_2960.method_60655(id.method_12836(), "textures/skill/" + id.method_12832() + ".png");
    }

    /** Tag membership: tags bound in the skill registry. */
    public boolean is(class_6862<ManasSkill> tag) {
        return SkillAPI.getSkillRegistry().isInTag(this, tag);
    }

    public int getMaxMastery() {
        return 100;
    }

    public boolean canLearnSkill(ManasSkillInstance instance, class_1309 entity) {
        return true;
    }

    public void onLearnSkill(ManasSkillInstance instance, class_1309 entity) {
    }

    public void onForgetSkill(ManasSkillInstance instance, class_1309 entity) {
    }

    public void onSkillMastered(ManasSkillInstance instance, class_1309 entity) {
    }

    public boolean canBeToggled(ManasSkillInstance instance, class_1309 entity) {
        return false;
    }

    public void onToggleOn(ManasSkillInstance instance, class_1309 entity) {
    }

    public void onToggleOff(ManasSkillInstance instance, class_1309 entity) {
    }

    public boolean canActivateSkill(ManasSkillInstance instance, class_1309 entity, int mode) {
        return true;
    }

    public boolean canIgnoreCoolDown(ManasSkillInstance instance, class_1309 entity, int mode) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public int nextMode(class_1309 entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int count = Math.max(1, getModes(instance));
        return Math.floorMod(currentMode + (reverse ? -1 : 1), count);
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return "mode_" + mode;
    }

    public class_2561 getModeName(ManasSkillInstance instance, int mode) {
        return class_2561.method_43470(getModeId(instance, mode));
    }

    public int getMaxHeldTime(ManasSkillInstance instance, class_1309 entity) {
        return 72000;
    }

    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
    }

    /** Returns whether the hold goes on. */
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int heldTicks, int mode) {
        return false;
    }

    public void onRelease(ManasSkillInstance instance, class_1309 entity, int heldTicks, int keyNumber, int mode) {
    }

    /** One mastery point; reaching max mastery calls onSkillMastered once. */
    public void addMasteryPoint(ManasSkillInstance instance, class_1309 entity) {
        if (instance.isMastered(entity)) return;
        instance.setMastery(Math.min(instance.getMaxMastery(), instance.getMastery() + 1));
        if (instance.isMastered(entity)) onSkillMastered(instance, entity);
        instance.markDirty();
    }
}
