// Stand-in for TRNightmare's Uriel, Lord of Vow: an ultimate skill that cannot be toggled (the mod's mixin makes it so).
package com.github.hvnbael.trnightmare.main.ultimates;

import io.github.manasmods.tensura.ability.skill.Skill;

public class UrielLordOfVowSkill extends Skill {
    public UrielLordOfVowSkill() {
        super(SkillType.ULTIMATE);
    }
}
