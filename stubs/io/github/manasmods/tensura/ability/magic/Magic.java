// Stand-in for Tensura's Magic: a spell with a chant (cast time), blocked by anti-magic, tagged as magic.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_6862;

public class Magic extends TensuraSkill {
    private static final class_2960 CHANT_ANNULMENT = class_2960.method_60655("tensura", "chant_annulment");
    /** Instance tag flag set while the spell is cast from a staff. */
    public static final String STAFF_CASTING = "StaffCasting";

    private final MagicType type;

    public Magic(MagicType type) {
        this.type = type;
    }

    public MagicType getType() {
        return type;
    }

    /** Spells are named under "magic", as the mod's language file keys them. */
    @Override
    public class_2561 getName() {
        class_2960 id = getRegistryName();
        return id == null ? super.getName() : class_2561.method_43471(id.method_12836() + ".magic." + id.method_12832());
    }

    @Override
    public boolean is(class_6862<ManasSkill> tag) {
        if (super.is(tag) || TensuraSkillTags.MAGIC.equals(tag)) return true;
        return type == MagicType.ASPECTUAL && TensuraSkillTags.ASPECTUAL_MAGIC.equals(tag)
                || type == MagicType.SPIRITUAL && TensuraSkillTags.SPIRITUAL_MAGIC.equals(tag);
    }

    /** Chant length in ticks. */
    public int getDefaultCastTime() {
        return 20;
    }

    public int getMasteryCastTime() {
        return Math.max(1, getDefaultCastTime() / 2);
    }

    /** Chant Annulment lets its holder skip the chant. */
    public boolean isInstantCast(ManasSkillInstance instance, class_1309 entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(CHANT_ANNULMENT).isPresent();
    }

    /** Ticks the chant takes: mastery shortens it, chant speed divides it, instant casting skips it. */
    public int getCastingTime(ManasSkillInstance instance, class_1309 entity) {
        if (isInstantCast(instance, entity)) return 0;
        int base = instance.isMastered(entity) ? getMasteryCastTime() : getDefaultCastTime();
        class_1324 speed = TensuraAttributes.CHANT_SPEED == null ? null : entity.method_5996(TensuraAttributes.CHANT_SPEED);
        double factor = speed == null ? 1.0 : Math.max(0.01, speed.method_6194());
        return (int) Math.ceil(base / factor);
    }

    /** Anti-magic stops a chant from starting. */
    public boolean isCastingBlocked(ManasSkillInstance instance, class_1309 entity) {
        boolean blocked = entity.method_6059(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC));
        if (blocked && entity instanceof class_1657 player) {
            player.method_7353(class_2561.method_43471("tensura.magic.casting_blocked"), true);
        }
        return blocked;
    }

    public boolean isStaffCasting(ManasSkillInstance instance, class_1309 entity) {
        return instance.getTag() != null && instance.getTag().method_10577(STAFF_CASTING);
    }

    /** The chant's look (particles, arm swing); the stand-in draws nothing. */
    public void applyCastingVisual(ManasSkillInstance instance, class_1309 entity, int heldTicks, int mode) {
    }

    public enum MagicType {
        ASPECTUAL, SPIRITUAL, SUMMONING, HOLY
    }
}
