// Stand-in for Tensura's skill registry: the skills the mod names or acts on, as plain skills (Pride holds sub-abilities).
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.utility.InstantMoveArt;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.InfinityPrisonSkill;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;

import java.util.ArrayList;
import java.util.List;

public final class TensuraSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    static {
        List<String> ids = new ArrayList<>(List.of("anti_skill", "aura_shield", "berserker", "commander",
                "divine_ki_release", "engorger", "envy", "falsifier", "fusionist", "gravity_domination", "great_sage",
                "guardian", "haze", "law_manipulation", "lust", "magic_jamming", "magic_sense", "mana_manipulation",
                "merciless", "molecular_manipulation", "multilayer_barrier", "murderer", "oppressor", "possession",
                "ranged_barrier", "reflector", "royal_beast", "sage", "shadow_striker", "sloth", "spatial_domination",
                "spatial_manipulation", "suppressor", "survivor", "traveler", "tuner", "unyielding", "usurper",
                "wind_manipulation", "wrath"));
        // The element resistances and nullifications the barrier config lists.
        for (String element : List.of("flame", "water", "wind", "earth", "spatial")) {
            ids.add(element + "_attack_resistance");
            ids.add(element + "_attack_nullification");
        }
        // One of the regeneration family that Murderer's necrosis switches off.
        ids.add("self_regeneration");
        for (String id : ids) SKILLS.register(id, () -> new Skill(Skill.SkillType.COMMON));
        SKILLS.register("pride", PrideSkill::new);
        SKILLS.register("infinity_prison", InfinityPrisonSkill::new);
        SKILLS.register("instant_move", InstantMoveArt::new);
        SKILLS.register();
    }

    private TensuraSkills() {
    }
}
