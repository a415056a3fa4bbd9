package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.DamageContext;
import com.dravovik.util.SubordinateCompat;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * Barrier-takeover effects.
 *
 * <ul>
 *   <li>{@link #onIncomingDamage}: each hit the barrier owner lands on a victim inside may drain the
 *       victim's magicules to the owner and copy one of the victim's eligible Magic skills
 *       (mastery-reduced). Rolled per hit, so each chance config is a chance per strike.</li>
 *   <li>{@link #onServerTick}: summons standing inside a takeover barrier may be rewritten to the
 *       barrier owner.</li>
 * </ul>
 */
public final class TakeoverHandler {
    private TakeoverHandler() { }

    /**
     * Incremented on every server tick before any early return, so turning stealSummons off and on
     * doesn't reset the scan phase.
     */
    private static int tickCounter = 0;

    /**
     * Looked up once, when the class initializes, so the config registry must be ready before this
     * class is first used.
     */
    private static final UniqueSkillConfig.Usurper USURPER = ConfigRegistry.getConfig(UniqueSkillConfig.class).Usurper;

    /** Per-attacker skill-plunder cooldown: UUID to the time (ms) the cooldown ends. */
    private static final Map<UUID, Long> PLUNDER_COOLDOWN = new HashMap<>();

    /**
     * Takeover domain — drain energy and plunder a skill, per strike of the barrier owner.
     */
    public static void onIncomingDamage(DamageContext event) {
        class_1309 victim = event.victim();
        // Returns when the victim's level isn't a class_3218; the sound and skill calls further
        // down need one.
        if (!(victim.method_37908() instanceof class_3218 level)) return;

        // Only damage caused by a living entity other than the victim counts.
        class_1297 source = event.source().method_5529();
        if (!(source instanceof class_1309 attacker) || attacker == victim) return;

        // The barrier is looked up at the victim's position, so the attacker may stand outside it.
        // If takeover barriers overlap, the first one found decides.
        Barrier domain = UniqueFieldSupport.barrierAround(level, victim.method_19538(), type -> type.takeover);
        if (domain == null) return;
        if (!domain.isOwner(attacker.method_5667())) return; // only the barrier owner steals

        BarriersConfig.BarrierType type = BarrierManager.typeDef(domain);
        if (type == null) return;

        // Owner, allies of the owner or co-owner, and entities the barrier doesn't match are never robbed.
        if (UniqueFieldSupport.isFriendly(domain, type, victim)) return;
        if (victim instanceof class_1657 p && p.method_31549().field_7480) return;

        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;

        // Each effect is rolled against its own chance.
        if (attacker.method_59922().method_43058() < Math.max(0.0, CustomBarriersConfig.get().uniques.takeover.drainChance))
            if (EnergyHelper.drainEnergy(victim, attacker,
                    Math.max(0.0, CustomBarriersConfig.get().uniques.takeover.drainPercent),
                    true, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL)
                    && attacker instanceof class_1657 p) {
                // Plays only for class_1657 attackers, and only when the drain reports success.
                p.method_17356(class_3417.field_26980, class_3419.field_15248, 0.5f, 1.4f);
            }
        if (attacker.method_59922().method_43058() < Math.max(0.0, CustomBarriersConfig.get().uniques.takeover.plunderChance))
            forceTakeover(level, attacker, victim, base);
    }

    /** RNG plunder — copy one random eligible Magic skill from {@code victim}. Cooldown-gated. */
    private static void forceTakeover(class_3218 level, class_1309 attacker, class_1309 victim,
                                      CustomBarriersConfig.Baseline base) {
        // Wall-clock milliseconds, so the cooldown runs in real seconds whatever the tick rate.
        long now = System.currentTimeMillis();
        Long coolUntil = PLUNDER_COOLDOWN.get(attacker.method_5667());
        if (coolUntil != null && coolUntil > now) return;

        // For example, with attacker max EP 1000 and plunderEpRatio 0.5, victims above 500 max EP
        // are out of reach. Failing this check doesn't start the cooldown.
        if (EnergyHelper.getMaxEP(victim) > EnergyHelper.getMaxEP(attacker)
                * Math.max(0.0, CustomBarriersConfig.get().uniques.takeover.plunderEpRatio)) return;

        // Non-copyable entities are skipped without starting their cooldown.
        class_1299<?> type = victim.method_5864();
        if (type.method_20210(TensuraEntityTags.NO_SKILL_PLUNDER)) return;
        if (BarrierFilters.hasAntiSkillActive(victim)) return; // an active anti-skill blocks plunder

        SkillStorage storage = SkillAPI.getSkillsFrom(victim);
        List<ManasSkillInstance> candidates = storage.getLearnedSkills().stream()
                .filter(TakeoverHandler::isPlunderableMagic).toList();
        if (candidates.isEmpty()) return;

        // The candidate list is non-empty here, so the bound is at least 1, and every candidate is
        // equally likely.
        ManasSkill picked = candidates.get(attacker.method_59922().method_43048(candidates.size())).getSkill();

        boolean stealing = TensuraGameRules.canStealSkill(level); // whether the victim loses the skill
        Changeable<ManasSkill> chosen = Changeable.of(picked);
        // Listeners may cancel the plunder or swap the skill through chosen, so every later step
        // uses chosen.get(), not picked. A cancelled plunder starts no cooldown.
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(victim, attacker, stealing, chosen).isFalse()) return;

        // Successful plunder — apply the reduced-mastery copy.
        SkillStorage attackerStorage = SkillAPI.getSkillsFrom(attacker);
        var existing = attackerStorage.getSkill(chosen.get());
        if (existing.isPresent()) {
            ManasSkillInstance instance = existing.get();
            // For example, maxMastery 100 with robMastery 0.4 gives a floor of 40. An existing
            // copy is only ever raised, never lowered.
            double floor = instance.getMaxMastery() * USURPER.robMastery;
            // Returning here also skips the steal and the cooldown, so the victim keeps the skill.
            if (instance.getMastery() >= floor) return; // already at or above the robbed mastery
            instance.setMastery(floor);
        } else {
            TensuraSkillInstance instance = new TensuraSkillInstance(chosen.get());
            instance.setMastery(instance.getMaxMastery() * USURPER.robMastery);
            // If learning fails, the victim keeps the skill and no cooldown starts.
            if (!SkillHelper.learnSkill(attacker, instance)) return;
        }

        // Stealing game rule: notify the victim and remove the skill from them.
        if (stealing) {
            victim.method_43496(class_2561.method_43469("tensura.skill.forget.stolen",
                    chosen.get().getChatDisplayName(true), attacker.method_5477()));
            // Runs only after the attacker holds the skill, so a failed copy never leaves it lost
            // from both sides.
            storage.forgetSkill(chosen.get());
        }
        // The cooldown starts only after a successful plunder. 30 seconds gives now + 30000. A
        // value of 0 or less gives now itself, which the "> now" check lets through at once.
        PLUNDER_COOLDOWN.put(attacker.method_5667(),
                now + (long) (Math.max(0.0, CustomBarriersConfig.get().uniques.takeover.plunderCooldownSeconds) * 1000));
        level.method_43128(null, attacker.method_23317(), attacker.method_23318(), attacker.method_23321(),
                class_3417.field_14709, class_3419.field_15248, 1.0f, 1.0f);
    }

    private static boolean isPlunderableMagic(ManasSkillInstance instance) {
        // Temporary skills and those with negative mastery are never candidates.
        if (instance.isTemporarySkill() || instance.getMastery() < 0) return false;
        // The NO_PLUNDERING tag vetoes before any of the positive tags are checked.
        if (instance.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        if (!instance.is(TensuraSkillTags.MAGIC)) return false;
        // Only common/extra skills and aspectual/copiable magic qualify.
        return instance.is(TensuraSkillTags.COMMON_SKILLS) || instance.is(TensuraSkillTags.EXTRA_SKILLS)
                || instance.is(TensuraSkillTags.ASPECTUAL_MAGIC) || instance.is(TensuraSkillTags.COPIABLE_MAGIC);
    }

    /** Every {@code fieldScanSeconds}: seize summons standing inside takeover barriers for the barrier owner. */
    public static void onServerTick(MinecraftServer server) {
        long t0 = com.dravovik.util.BarrierPerf.begin();
        try { perfTimedTick(server); } finally { com.dravovik.util.BarrierPerf.end("takeover", t0); }
    }

    private static void perfTimedTick(MinecraftServer server) {
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        // ticks() returns at least 1, so the modulo can't divide by zero. For example, 0.5 s gives
        // a scan every 10 ticks.
        if (++tickCounter % UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.fieldScanSeconds) != 0) return;
        if (!CustomBarriersConfig.get().uniques.takeover.stealSummons) return;

        long now = System.currentTimeMillis();
        // Pruning happens only on scan ticks with stealSummons on. Stale entries left elsewhere
        // are ignored anyway by the "> now" check in forceTakeover.
        PLUNDER_COOLDOWN.values().removeIf(until -> until <= now);

        for (class_3218 level : server.method_3738()) {
            for (Barrier barrier : BarrierManager.in(level)) {
                if (BarrierManager.isFading(barrier)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null || !type.takeover) continue;
                class_1309 owner = UniqueFieldSupport.ownerIn(level, barrier);
                // The owner must be loaded in the barrier's own level; otherwise the barrier
                // seizes nothing.
                if (owner == null) continue;
                // Summons (or their owners) with max EP above this ceiling can't be seized.
                double ownerCap = EnergyHelper.getMaxEP(owner)
                        * Math.max(0.0, CustomBarriersConfig.get().uniques.takeover.summonEpRatio);
                for (class_1309 victim : UniqueFieldSupport.occupants(level, barrier)) seize(level, owner, ownerCap, victim);
            }
        }
    }

    /** Rewrite ONE occupant's summon relationship to the barrier owner, if it is weak enough. */
    private static void seize(class_3218 level, class_1309 owner, double ownerCap, class_1309 victim) {
        // The barrier owner is among the occupants and must not be rewritten to itself.
        if (victim == owner) return;

        IExistence data = TensuraStorages.getExistenceFrom(victim);
        if (data == null) return; // entity doesn't carry IExistence — can't be a seizable summon
        if (data.getSummoner() == null || data.getSummonedSecond() <= 0) return; // not summoned
        // Summons already held by the owner are skipped, so repeated scans don't re-fire the tame
        // event or the message.
        if (Objects.equals(data.getSummoner(), owner.method_5667())) return; // already the barrier owner's
        // Judge by the summon's owner's max EP when it has one, otherwise by the summon's own.
        class_1309 trueOwner = SubordinateHelper.getSubordinateOwner(victim);
        // For example, a summon whose owner has 5000 max EP is judged as 5000, even if the summon
        // itself has 200.
        class_1309 cap = trueOwner != null ? trueOwner : victim;
        if (EnergyHelper.getMaxEP(cap) > ownerCap) return; // too strong

        // Listeners can veto the seizure before any field is changed.
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(victim, owner, true).isFalse()) return;

        data.setSummoner(owner.method_5667());
        data.setTemporaryOwner(owner.method_5667());
        if (victim instanceof class_1308 mob) SubordinateHelper.removeTarget(mob);
        // Player owners also become the subordinate's tamer.
        if (victim instanceof ISubordinate sub && owner instanceof class_1657 p) SubordinateCompat.tame(sub, p);
        // Marked dirty only after all ownership fields are rewritten.
        data.markDirty();
        // trueOwner was resolved before the rewrite, so the message goes to the previous owner.
        if (trueOwner != null) trueOwner.method_43496(
                class_2561.method_43469("tensura.summon.stolen", victim.method_5477(), owner.method_5477())
                        .method_27692(class_124.field_1061));
        level.method_43128(null, victim.method_23317(), victim.method_23318(), victim.method_23321(), class_3417.field_15193,
                class_3419.field_15248, 0.8f, 0.8f);
    }

    /** Clear all plunder cooldowns. */
    public static void reset() { PLUNDER_COOLDOWN.clear(); }
}
