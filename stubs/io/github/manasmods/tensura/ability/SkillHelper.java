// Stand-in for Tensura's SkillHelper: learning a skill into an entity's storage.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;

public final class SkillHelper {
    private SkillHelper() {
    }

    public static boolean learnSkill(class_1309 entity, ManasSkill skill) {
        return learnSkill(entity, skill.createDefaultInstance());
    }

    /** Learns the instance; a player is told what was acquired. */
    public static boolean learnSkill(class_1309 entity, ManasSkillInstance instance) {
        if (!SkillAPI.getSkillsFrom(entity).learnSkill(instance)) return false;
        if (entity instanceof class_1657 player) {
            player.method_7353(class_2561.method_43469("tensura.skill.acquire", instance.getChatDisplayName(true)), false);
        }
        return true;
    }
}
