/*
 * Collects the barrier skills, the barrier magic and the admin barrier into one deferred register
 * bound to the skill registry key under the "dravovik" namespace. Each constant is a
 * RegistrySupplier whose constructor reference is run by the registry, not when this class loads.
 * register() submits the whole batch, and code such as BarrierMasterSkill.applyCooldown reaches
 * the live instance through BARRIER_MASTER.get().
 */
package com.dravovik.skill;

import com.dravovik.magic.BarrierDispelMagic;
import com.dravovik.magic.BarrierFormationMagic;
import com.dravovik.magic.BlackCasingMagic;
import com.dravovik.magic.DefensiveWallMagic;
import com.dravovik.magic.InvasionMagic;
import com.dravovik.magic.SimpleBarrierMagic;
import com.dravovik.magic.SpatialBindMagic;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

/**
 * Skill registry for the barrier skills and barrier magic.
 */
public final class BarrierSkills {

    /**
     * Only static members; the class is never instantiated.
     */
    private BarrierSkills() {
    }

    /**
     * Every entry lands in the skill registry under the "dravovik" namespace; mastery
     * checks look up ids such as "dravovik:barrier_master".
     */
    public static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create("dravovik", SkillAPI.getSkillRegistryKey());

    /**
     * The registered path forms the id used by skill lookups and mastery checks.
     */
    public static final RegistrySupplier<BarrierArtsSkill> BARRIER_ARTS =
            SKILLS.register("barrier_arts", BarrierArtsSkill::new);

    /**
     * Renaming "barrier_master" would break the literal "dravovik:barrier_master" that
     * BarrierMasterSkill.canRaiseWall checks for mastery.
     */
    public static final RegistrySupplier<BarrierMasterSkill> BARRIER_MASTER =
            SKILLS.register("barrier_master", BarrierMasterSkill::new);


    // Magic skills
    public static final RegistrySupplier<SpatialBindMagic> SPATIAL_BIND =
            SKILLS.register("spatial_bind", SpatialBindMagic::new);
    /**
     * The magic entries share the same register and namespace as the skills above, so they are
     * submitted in the same batch.
     */
    public static final RegistrySupplier<SimpleBarrierMagic> SIMPLE_BARRIER =
            SKILLS.register("simple_barrier", SimpleBarrierMagic::new);
    public static final RegistrySupplier<DefensiveWallMagic> DEFENSIVE_WALL =
            SKILLS.register("defensive_wall", DefensiveWallMagic::new);
    public static final RegistrySupplier<BarrierFormationMagic> BARRIER_FORMATION =
            SKILLS.register("barrier_formation", BarrierFormationMagic::new);
    public static final RegistrySupplier<BarrierDispelMagic> BARRIER_DISPEL =
            SKILLS.register("barrier_dispel", BarrierDispelMagic::new);
    public static final RegistrySupplier<InvasionMagic> INVASION =
            SKILLS.register("invasion", InvasionMagic::new);
    public static final RegistrySupplier<BlackCasingMagic> BLACK_CASING =
            SKILLS.register("black_casing", BlackCasingMagic::new);

    public static final RegistrySupplier<AdminBarrierSkill> ADMIN_BARRIER =
            SKILLS.register("admin_barrier", AdminBarrierSkill::new);

    /**
     * Hands every entry above to the platform registry; the constants resolve to skill objects
     * only once this has run.
     */
    public static void register() {
        SKILLS.register();
    }
}
