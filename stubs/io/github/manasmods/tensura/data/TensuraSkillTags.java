// Stand-in for Tensura's skill tags.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.class_2960;
import net.minecraft.class_6862;

public final class TensuraSkillTags {
    public static final class_6862<ManasSkill> COMMON_SKILLS = tag("common_skills");
    public static final class_6862<ManasSkill> EXTRA_SKILLS = tag("extra_skills");
    public static final class_6862<ManasSkill> UNIQUE_SKILLS = tag("unique_skills");
    public static final class_6862<ManasSkill> ULTIMATE_SKILLS = tag("ultimate_skills");
    public static final class_6862<ManasSkill> MAGIC = tag("magic");
    public static final class_6862<ManasSkill> ASPECTUAL_MAGIC = tag("aspectual_magic");
    public static final class_6862<ManasSkill> SPIRITUAL_MAGIC = tag("spiritual_magic");
    public static final class_6862<ManasSkill> COPIABLE_MAGIC = tag("copiable_magic");
    public static final class_6862<ManasSkill> BATTLEWILL = tag("battlewill");
    public static final class_6862<ManasSkill> NO_PLUNDERING = tag("no_plundering");

    private TensuraSkillTags() {
    }

    private static class_6862<ManasSkill> tag(String path) {
        return class_6862.method_40092(SkillAPI.getSkillRegistryKey(), class_2960.method_60655("tensura", path));
    }
}
