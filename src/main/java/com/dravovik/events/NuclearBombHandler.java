package com.dravovik.events;

import com.dravovik.api.BarrierEvents;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.magic.misc.MagicLandmineEntity;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Nuclear Bomb. A {@code nuclear_bomb} barrier stores a charge and detonates when the field
 * collapses, by spawning and triggering a {@link MagicLandmineEntity} at its centre.
 *
 * <p>The charge grows one point per configured interval while the creator has enough
 * <b>matters</b> (the fusionist skill's {@code matters} tag — <b>not consumed</b>) and the
 * barrier's overall health is below {@code uniques.nuclearBomb.chargeBelowHealth}. It detonates only
 * when the field <b>collapses</b> ({@link BarrierEvents.RemoveCause#COLLAPSED}) with enough
 * {@code matters} still held. The blast scales with the accumulated charge, up to
 * {@code maxCharge}.
 */
public final class NuclearBombHandler {

    private NuclearBombHandler() {
    }

    private static final class_2960 FUSIONIST = class_2960.method_60655("tensura", "fusionist");
    /** The fusionist skill's matters counter lives on its skill-state tag. */
    private static final String MATTERS_KEY = "matters";

    // --- charging (called each barrier tick) ---

    public static void charge(class_3218 level, Barrier barrier) {
        CustomBarriersConfig.Uniques.NuclearBomb cfg = CustomBarriersConfig.get().uniques.nuclearBomb;
        long now = level.method_8510();
        int max = Math.max(0, cfg.maxCharge);

        // A barrier with no integrity, or one already at maxCharge, neither charges nor moves its
        // clock.
        if (barrier.maxIntegrity <= 0.0 || barrier.nuclearCharge >= max) return;
        if (overallHealth(barrier) >= Math.max(0.0, Math.min(1.0, cfg.chargeBelowHealth))) {
            // Moving the clock while ineligible means time spent above the threshold is never
            // counted later.
            barrier.nuclearChargeTick = now;   // only charges below the health threshold
            return;
        }
        if (!hasEnoughMatters(level, barrier, cfg)) {
            barrier.nuclearChargeTick = now;
            return;
        }
        // Seconds convert to ticks at 20 per second, with a floor of 0.05 s (1 tick). For example,
        // 2.5 s gives 50 ticks.
        long interval = Math.max(1L, Math.round(Math.max(0.05, cfg.chargeIntervalSeconds) * 20.0));
        if (barrier.nuclearChargeTick <= 0) {
            barrier.nuclearChargeTick = now;   // first eligible tick starts the clock
            return;
        }
        long elapsed = now - barrier.nuclearChargeTick;
        if (elapsed < interval) return;
        // Several missed intervals are credited at once, and the clock moves by whole intervals so
        // the remainder carries over. With interval 50 and elapsed 130, the gain is 2, the clock
        // moves 100, and 30 ticks carry over.
        long gained = elapsed / interval;
        barrier.nuclearCharge = (int) Math.min(max, barrier.nuclearCharge + gained);
        barrier.nuclearChargeTick += gained * interval;
        BarrierManager.markDirty();
    }

    // --- detonation ---

    public static void onBarrierRemoved(Barrier barrier, BarrierEvents.RemoveCause cause) {
        // Other removal causes never detonate, whatever the charge.
        if (cause != BarrierEvents.RemoveCause.COLLAPSED) return;   // only on collapse
        BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
        if (type == null || !type.nuclearBomb) return;
        class_3218 level = BarrierManager.levelFor(barrier.dimension);
        if (level == null) return;
        CustomBarriersConfig.Uniques.NuclearBomb cfg = CustomBarriersConfig.get().uniques.nuclearBomb;
        // Matters are checked again at collapse, so charge built earlier is lost if the owner no
        // longer holds enough.
        if (!hasEnoughMatters(level, barrier, cfg)) return;
        detonate(level, barrier, cfg);
    }

    private static void detonate(class_3218 level, Barrier barrier, CustomBarriersConfig.Uniques.NuclearBomb cfg) {
        class_243 center = barrier.center();
        class_1309 owner = UniqueFieldSupport.ownerIn(level, barrier);
        // The charge is clamped to [0, maxCharge] in case the config changed after it was stored.
        int charge = Math.max(0, Math.min(Math.max(0, cfg.maxCharge), barrier.nuclearCharge));

        MagicLandmineEntity bomb = new MagicLandmineEntity(level, center.field_1352, center.field_1351, center.field_1350, owner);
        bomb.setExplosionType(MagicLandmineEntity.ExplosionType.MAGIC_FULL);
        // For example, baseRadius 4, radiusPerCharge 0.5 and charge 6 give a radius of 7; the
        // radius is never below 1.
        bomb.setRadius((int) Math.max(1, Math.round(Math.max(1, cfg.baseRadius) + Math.max(0.0, cfg.radiusPerCharge) * charge)));
        // For example, baseDamage 10, damagePerCharge 2 and charge 6 give 22 damage.
        bomb.setDamage((float) Math.max(0.0, Math.max(0.0, cfg.baseDamage) + Math.max(0.0, cfg.damagePerCharge) * charge));
        bomb.setLimitedGriefing(cfg.limitedGriefing);
        // The entity is added to the level before it is triggered.
        level.method_8649(bomb);
        bomb.trigger(center.field_1352, center.field_1351, center.field_1350);   // set it off at once
    }

    // --- shared checks ---

    /** ~[0,1] — integrity folded across the layer stack at the current layer. */
    private static double overallHealth(Barrier barrier) {
        // With 3 layers, 2 remaining and the current layer at 0.5 integrity, the result is (1 +
        // 0.5) / 3 = 0.5.
        int layers = Math.max(1, barrier.layerCount);
        int intact = Math.max(0, Math.min(layers, barrier.layersRemaining) - 1);
        return Math.max(0.0, Math.min(1.0, (intact + barrier.integrityFraction()) / layers));
    }

    /** Is the creator online and holding at least {@code requiredMatters} matters? Reads the
     *  fusionist skill's {@code matters} tag; nothing is consumed. A {@code requiredMatters <= 0}
     *  bypasses the check entirely. */
    private static boolean hasEnoughMatters(class_3218 level, Barrier barrier, CustomBarriersConfig.Uniques.NuclearBomb cfg) {
        int needed = Math.max(0, cfg.requiredMatters);
        // With no requirement, the check passes even when the owner is offline or absent.
        if (needed == 0) return true;                       // no requirement configured
        if (barrier.owner == null) return false;
        if (!((Object) level.method_8503().method_3760().method_14602(barrier.owner) instanceof class_3222 creator)) return false;
        try {
            ManasSkillInstance fusionist = SkillAPI.getSkillsFrom(creator).getSkill(FUSIONIST).orElse(null);
            // A missing matters entry reads as 0 from the tag.
            return fusionist != null && fusionist.getOrCreateTag().method_10550(MATTERS_KEY) >= needed;
        } catch (Exception e) {
            return false;
        }
    }
}
