// Stand-in for TRNightmare's skill registry: the ultimate skill the mod's mixin patches.
package com.github.hvnbael.trnightmare.registry;

import com.github.hvnbael.trnightmare.main.ultimates.UrielLordOfVowSkill;
import dev.architectury.registry.registries.DeferredRegister;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

public final class NightmareSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("trnightmare", SkillAPI.getSkillRegistryKey());

    static {
        SKILLS.register("uriel_lord_of_vow", UrielLordOfVowSkill::new);
        SKILLS.register();
    }

    private NightmareSkills() {
    }
}
