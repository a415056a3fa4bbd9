package com.dravovik.events;

import com.dravovik.compat.TrNightmareCompat;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Arroganz barrier. While the owner of an Arroganz barrier holds a copy holder, entities in the
 * barrier may be <b>analysed</b>: one of their copyable skills is picked and a <b>mode</b> of it
 * that the owner still lacks is copied to the owner through {@link TrNightmareCompat}.
 *
 * <p>Two ways in, both gated by chance: periodic scans of the entities standing in the barrier,
 * and the shooter of a projectile absorbed by the barrier.
 *
 * <p>Eligibility: the skill must be learned and copyable (not temp/sub, not an ultimate, not a
 * NO_PLUNDERING skill, not uncopiable magic) and the owner must still lack one of its modes
 * ({@link TrNightmareCompat#missingModes}).
 */
public final class ArroganzHandler {

    private ArroganzHandler() {}

    /** Configurable knobs, read live: scan interval (at least one second), absorb chance, scan chance per level. */
    private static long scanIntervalTicks() {
        // Seconds to ticks at 20 per second, e.g. 2.5 s gives 50 ticks. Values under 1 s become 20
        // ticks.
        return (long) (Math.max(1.0,
                CustomBarriersConfig.get().uniques.arroganz.scanIntervalSeconds) * 20L);
    }

    private static double absorbChance() {
        return CustomBarriersConfig.get().uniques.arroganz.absorbChance;
    }

    private static double scanChancePerLevel() {
        return CustomBarriersConfig.get().uniques.arroganz.scanChancePerLevel;
    }

    /** barrier id -> game time of its last scan. */
    private static final Map<Integer, Long> SCAN_TIMES = new ConcurrentHashMap<>();

    /** Skills that are never copied: this mod's own, and Tensura Nightmare's lucifer and nodens. */
    private static final class_2960 BARRIER_ARTS =
            class_2960.method_60655("dravovik", "barrier_arts");
    private static final class_2960 ADMIN_BARRIER =
            class_2960.method_60655("dravovik", "admin_barrier");
    private static final class_2960 LUCIFER =
            class_2960.method_60655("trnightmare", "lucifer");
    private static final class_2960 NODENS =
            class_2960.method_60655("trnightmare", "nodens");

    /** Drop per-barrier scan bookkeeping. */
    public static void reset() {
        SCAN_TIMES.clear();
    }

    /**
     * Periodic pass: every entity standing in an Arroganz barrier may be analysed with
     * {@link #scanChancePerLevel()} times the barrier's Arroganz level, at most once per
     * {@link #scanIntervalTicks()} per barrier.
     */
    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("arroganz", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        // 20 ticks is one second, so the rest of the pass runs at most once per second.
        if (server.method_3780() % 20 != 0) return; // check once a second
        for (class_3218 level : server.method_3738()) {
            for (Barrier b : BarrierManager.in(level)) {
                if (BarrierManager.isFading(b)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(b);
                if (type == null || type.arroganzLevel <= 0) continue;
                long now = level.method_8510();
                // A barrier with no entry counts as last scanned at time 0. The map is keyed by
                // barrier id and only emptied by reset().
                if (now - SCAN_TIMES.getOrDefault(b.id, 0L) < scanIntervalTicks()) continue;
                // The time is stamped before the owner check. A barrier whose owner lacks a copy
                // holder still waits a full interval.
                SCAN_TIMES.put(b.id, now);
                // The owner must be loaded in the same level as the barrier.
                class_1309 owner = b.owner != null && level.method_14190(b.owner) instanceof class_1309 le
                        ? le : null;
                if (owner == null || !hasCopyHolder(owner)) continue; // nothing to copy into without a copy holder
                // Scales with level, e.g. 0.05 at level 3 gives 0.15. A value of 1 or more
                // analyses every entity.
                double chance = scanChancePerLevel() * type.arroganzLevel;
                for (class_1309 e : BarrierPulseHandler.entitiesNear(level, b)) {
                    // The nearby list is filtered to living, non-owner entities actually inside
                    // the barrier.
                    if (!e.method_5805() || !b.contains(e.method_19538()) || b.isOwner(e.method_5667())) continue;
                    if (!BarrierFilters.matches(b, type, e)) continue;
                    // Each entity rolls independently, so one scan can copy from several entities.
                    if (level.method_8409().method_43058() < chance) analyze(owner, e);
                }
            }
        }
    }

    /** The living shooter of a projectile absorbed by an Arroganz barrier may be analysed. */
    public static void onProjectileAbsorbed(class_3218 level, Barrier b, BarriersConfig.BarrierType type,
            @Nullable class_1297 shooter) {
        // Non-living shooters, or barriers without an Arroganz level, never trigger analysis.
        if (type.arroganzLevel <= 0 || !(shooter instanceof class_1309 attacker)) return;
        class_1309 owner = b.owner != null && level.method_14190(b.owner) instanceof class_1309 le ? le : null;
        if (owner == null || !hasCopyHolder(owner)) return;
        // The absorb chance is flat and not scaled by Arroganz level.
        if (level.method_8409().method_43058() < absorbChance()) analyze(owner, attacker);
    }

    /** Pick one copyable skill the owner lacks a mode of, and copy a random missing mode. */
    private static void analyze(class_1309 owner, class_1309 source) {
        ManasSkillInstance chosen = pickCopyableSkill(owner, source);
        if (chosen == null) return;
        ManasSkill skill = chosen.getSkill();
        if (skill == null) return;
        List<Integer> missing = TrNightmareCompat.missingModes(owner, chosen);
        if (missing.isEmpty()) return;
        // The mode is drawn uniformly with the source's random.
        int mode = missing.get(source.method_59922().method_43048(missing.size()));
        // The mode is copied with the source skill's mastery (never negative).
        TrNightmareCompat.copyMode(owner, skill, mode, Math.max(0.0, chosen.getMastery()));
    }

    /** Pick, at random, a learned skill of the source that the owner could still copy a mode of. */
    @Nullable
    private static ManasSkillInstance pickCopyableSkill(class_1309 owner, class_1309 source) {
        List<ManasSkillInstance> pool = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(source).getLearnedSkills()) {
            var id = instance.getSkillId();
            // Skills from this mod and the two named ones are never copied.
            if (id == null || id.equals(BARRIER_ARTS) || id.equals(ADMIN_BARRIER)
                    || id.equals(LUCIFER) || id.equals(NODENS)) continue;
            if (instance.getSkill() == null) continue;
            if (!prideable(instance)) continue;
            // Skills the owner already fully holds are left out of the pool. This means a pick
            // always has a mode left to copy.
            if (TrNightmareCompat.missingModes(owner, instance).isEmpty()) continue;
            pool.add(instance);
        }
        if (pool.isEmpty()) return null;
        // Uniform pick among eligible skills, using the source's random.
        return pool.get(source.method_59922().method_43048(pool.size()));
    }

    /** Whether a skill instance may be copied at all. */
    private static boolean prideable(ManasSkillInstance instance) {
        if (instance.isTemporarySkill()) return false;
        if (instance.isSubInstance()) return false;
        // Magic is only copyable when it also carries the copiable-magic tag.
        if (instance.is(TensuraSkillTags.MAGIC) && !instance.is(TensuraSkillTags.COPIABLE_MAGIC)) return false;
        if (instance.is(TensuraSkillTags.ULTIMATE_SKILLS)) return false;
        return !instance.is(TensuraSkillTags.NO_PLUNDERING);
    }

    /** Whether the entity can receive copied modes, as reported by {@link TrNightmareCompat}. */
    private static boolean hasCopyHolder(class_1309 entity) {
        return TrNightmareCompat.hasCopyHolder(entity);
    }

}
