// Stand-in for Tensura's damage types: keys, their tags, and damage sources carrying Tensura's data.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.data.TensuraTags;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

public final class TensuraDamageTypes {
    public static final class_5321<class_8110> HEAT_WAVE = key("heat_wave");
    public static final class_5321<class_8110> REFLECTED = key("reflected");
    public static final class_5321<class_8110> DROWSY_DEATH = key("drowsy_death");
    public static final class_5321<class_8110> DEATH_BLESS = key("death_bless");
    public static final class_5321<class_8110> MAGIC_EXPLOSION = key("magic_explosion");

    /** Tag contents (Tensura's data files): which types are spiritual, mental or fire (heat waves burn). */
    private static final Map<class_6862<class_8110>, Set<class_5321<class_8110>>> TAGS = Map.of(
            TensuraTags.DamageTypes.IS_SPIRITUAL, Set.of(DROWSY_DEATH, DEATH_BLESS),
            TensuraTags.DamageTypes.IS_MENTAL, Set.of(DROWSY_DEATH),
            net.minecraft.class_8103.field_42246, Set.of(HEAT_WAVE));

    private TensuraDamageTypes() {
    }

    public static class_1282 getEntityDamageSource(class_1937 level, class_5321<class_8110> type, class_1297 attacker) {
        return new Source(type, attacker, attacker);
    }

    public static class_1282 getIndirectEntityDamageSource(class_1937 level, class_5321<class_8110> type,
                                                           class_1297 direct, class_1297 attacker) {
        return new Source(type, direct, attacker);
    }

    private static class_5321<class_8110> key(String path) {
        return class_5321.method_29179(class_7924.field_42534, class_2960.method_60655("tensura", path));
    }

    /** A damage source of a Tensura type; a spiritual-tagged type counts as spiritual. */
    public static final class Source extends class_1282 implements TensuraDamageSource {
        private final class_5321<class_8110> type;
        private Magic.MagicType magicType;
        private ManasSkillInstance abilityInstance;
        private float barrierBypassLevel;
        private boolean spiritual;
        private boolean dodgeBypass;

        public Source(class_5321<class_8110> type, class_1297 direct, class_1297 attacker) {
            // This stub wraps a new damage type in a standalone holder: its message id is the
            // key's path and its exhaustion is 0.1. Vanilla Minecraft instead looks the type up in
            // the level's damage type registry, where these fields come from data.
            super(new class_6880.class_6883<>(type, new class_8110(type.method_29177().method_12832(), 0.1F)), direct, attacker);
            this.type = type;
            this.spiritual = TAGS.get(TensuraTags.DamageTypes.IS_SPIRITUAL).contains(type);
        }

        @Override
        public boolean method_48789(class_6862<class_8110> tag) {
            Set<class_5321<class_8110>> members = TAGS.get(tag);
            // Tags listed in TAGS are answered only from that fixed map. Vanilla checks the damage
            // type's membership in tags loaded from data packs.
            return members != null ? members.contains(type) : super.method_48789(tag);
        }

        public Source setMagic(Magic.MagicType magicType, ManasSkillInstance abilityInstance) {
            this.magicType = magicType;
            this.abilityInstance = abilityInstance;
            return this;
        }

        public Source setBarrierBypassLevel(float level) {
            this.barrierBypassLevel = level;
            return this;
        }

        public Source setSpiritual(boolean spiritual) {
            this.spiritual = spiritual;
            return this;
        }

        public boolean isDodgeBypass() {
            return dodgeBypass;
        }

        @Override public Magic.MagicType tensura$getMagicType() { return magicType; }
        @Override public ManasSkillInstance tensura$getAbilityInstance() { return abilityInstance; }
        @Override public float tensura$getBarrierBypassLevel() { return barrierBypassLevel; }
        @Override public boolean tensura$isSpiritual() { return spiritual; }

        @Override
        public class_1282 tensura$setDodgeBypass() {
            dodgeBypass = true;
            return this;
        }
    }
}
