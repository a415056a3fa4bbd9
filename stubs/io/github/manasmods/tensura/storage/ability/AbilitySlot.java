// Stand-in for Tensura's AbilitySlot: a skill and the mode it is bound in.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;

public class AbilitySlot {
    private ManasSkill skill;
    private int mode;

    public AbilitySlot() {
    }

    public AbilitySlot(ManasSkill skill, int mode) {
        this.skill = skill;
        this.mode = mode;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public void setSkill(ManasSkill skill) {
        this.skill = skill;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isEmpty() {
        return skill == null;
    }
}
