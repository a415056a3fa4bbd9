/*
 * Runs a containment binding that pins a living entity for a set time. The caster either throws a
 * ring barrier from the eye, which may home on an aimed entity, or forms the rings straight on a
 * target. The rings close on the first entity that passes the checks. ACTIVE holds one Binding per
 * caster UUID, and BOUND maps each held entity back to its caster. end tears a binding down: it
 * removes the ACTIVE entry, frees the target, dispels the rings and then applies the cooldown or
 * notifies the magic side. tick must run every server tick to move flying rings and refresh held
 * targets, while the event hooks read the holding binding's seals to block skills, teleport and
 * outgoing damage.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.magic.SpatialBindMagic;
import com.dravovik.platform.event.DamageContext;
import com.dravovik.skill.BarrierMasterSkill;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1656;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder; every piece of state lives in the two static maps below.
 */
public final class ContainmentService {
    private ContainmentService() {
    }

    /**
     * FLYING bindings advance through fly each tick; BOUND ones are refreshed through wear until
     * they expire.
     */
    private enum State {
        FLYING,
        BOUND
    }

    /**
     * SKILL bindings pay per-tick upkeep and trigger the cooldown on end; MAGIC bindings apply
     * anti-magic to the target and report their end to SpatialBindMagic.
     */
    public enum Source {
        SKILL,
        MAGIC
    }

    /**
     * Restrictions on a held entity: magic blocks magic-tagged skills, narrowed to aspectual or
     * spiritual ones when elementalMagicOnly is set; lesserSkills blocks anything not unique or
     * ultimate; physical cancels damage the entity deals; teleport is read through sealsTeleport.
     * EVERYTHING sets all but the elemental narrowing, and SPELL sets only teleport.
     */
    public record Seals(boolean lesserSkills, boolean magic, boolean battlewill, boolean physical, boolean teleport, boolean elementalMagicOnly) {
        public static final Seals EVERYTHING = new Seals(true, true, true, true, true, false);
        public static final Seals SPELL = new Seals(false, false, false, false, true, false);
    }

    /**
     * Per-binding parameters: bindSeconds becomes ticks at 20 per second; epFraction caps target
     * EP relative to the caster, with lawEpFraction used instead for law-manipulation targets;
     * lawResistChance is the chance such targets refuse; epCostFraction of the target's max EP is
     * charged on closing; a null or empty colors list keeps the default palette.
     */
    public record Terms(double bindSeconds, double epFraction, double lawEpFraction, double lawResistChance, double epCostFraction, boolean blind, boolean alwaysSlanted, Seals seals, @Nullable List<String> colors) {
        
        @Nullable
        public List<String> colors() {
            return this.colors;
        }
    }

    /**
     * Default palette, used whenever Terms supplies no colours.
     */
    private static final List<String> RING_COLOURS = BarrierMasterSkill.PALETTE;
    private static final float RING_ALPHA = 0.75f;
    /**
     * Starting ring radius; every use clamps it to at least 0.3.
     */
    private static final double RING_SCALE = 0.85d;
    /**
     * Skill id whose holders get lawEpFraction and the random resistance roll in refuses.
     */
    private static final List<String> LAW_MANIPULATION = List.of("tensura:law_manipulation");

    private static final double RING_CYCLE_SECONDS = 4.0d;

    /**
     * Mutable state of one caster's binding. origin, velocity and launchTick feed renderHint;
     * travelled is summed against throwRange; chasing is the homing target while flying; target,
     * boundAt and boundUntil are set once the rings close.
     */
    private static final class Binding {
        final UUID caster;
        final int barrierId;
        final String dimension;
        final Source source;
        final Terms terms;
        State state = State.FLYING;
        class_243 origin = class_243.field_1353;
        class_243 velocity = class_243.field_1353;
        class_243 position = class_243.field_1353;
        long launchTick;
        double travelled;
        @Nullable
        UUID target;
        @Nullable
        UUID chasing;
        long boundUntil;
        long boundAt;
        int runeTier;

        Binding(UUID caster, int barrierId, String dimension, Source source, Terms terms) {
            this.caster = caster;
            this.barrierId = barrierId;
            this.dimension = dimension;
            this.source = source;
            this.terms = terms;
        }
    }

    /**
     * At most one binding per caster. tick iterates a copy because end removes entries during the
     * loop.
     */
    private static final Map<UUID, Binding> ACTIVE = new ConcurrentHashMap();
    /**
     * Held entity UUID to caster UUID; an entry can outlive its ACTIVE binding, which release and
     * sealsOn tolerate.
     */
    private static final Map<UUID, UUID> BOUND = new ConcurrentHashMap();
    /**
     * Refusal that fails without a message, because tell skips blank text.
     */
    public static final String SILENT = "";

    public static boolean isUp(UUID caster) {
        return ACTIVE.containsKey(caster);
    }

    public static boolean isBound(UUID entity) {
        return BOUND.containsKey(entity);
    }

    @Nullable
    public static UUID binderOf(UUID entity) {
        return BOUND.get(entity);
    }

    /**
     * Returns false if the entity is not held. A stale BOUND entry whose caster has no live
     * binding is dropped and also reports false; otherwise the caster's whole binding is ended.
     */
    public static boolean release(UUID entity) {
        UUID caster = BOUND.get(entity);
        if (caster == null) {
            return false;
        }
        Binding binding = ACTIVE.get(caster);
        if (binding == null) {
            BOUND.remove(entity);
            return false;
        }
        end(binding);
        return true;
    }

    /**
     * Acts as a toggle: a press while a binding is live ends it instead of casting.
     */
    public static void press(class_3222 caster) {
        BarrierSkillConfig.Containment config = BarrierSkillConfig.get().BarrierMaster.containment();
        if (!config.enabled) {
            return;
        }
        Binding live = ACTIVE.get(caster.method_5667());
        if (live != null) {
            end(live);
            return;
        }
        // Affordability is checked up front, but the cost is taken only after throwRings actually
        // creates the rings.
        double cost = config.magiculeCastCost;
        if (!canAfford(caster, cost)) {
            tell(caster, "Not enough magicules for Containment.", class_124.field_1061);
            return;
        }
        boolean mastered = CustomBarrierService.isMastered(caster, "dravovik:barrier_master");
        // lawResistChance is fixed at 0, so skill casts never roll the resistance;
        // law-manipulation targets only face the different EP fraction. Blindness is off and every
        // seal is applied.
        Terms terms = new Terms(mastered ? config.bindSecondsMastered : config.bindSeconds, mastered ? config.captureEpFractionMastered : config.captureEpFraction, mastered ? config.lawManipEpFractionMastered : config.lawManipEpFraction, 0.0d, config.targetEpCostFraction, false, false, Seals.EVERYTHING, null);
        if (throwRings(caster, Source.SKILL, terms)) {
            spend(caster, cost);
        }
    }

    /**
     * Passes outright when method_56992 is true or the cost is not positive; a player without
     * existence storage cannot afford anything.
     */
    private static boolean canAfford(class_3222 caster, double cost) {
        if (caster.method_56992() || cost <= 0.0d) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(caster);
        return existence != null && existence.getMagicule() >= cost;
    }

    /**
     * Magic-source throw that fails if the caster already has a binding; unlike press, it charges
     * no cast cost here.
     */
    public static boolean cast(class_3222 caster, Terms terms) {
        if (ACTIVE.containsKey(caster.method_5667())) {
            return false;
        }
        return throwRings(caster, Source.MAGIC, terms);
    }

    /**
     * Returns null on success, SILENT if the caster is already busy, or the refusal text. The
     * rings form at the target's mid-height and close at once, with no flight.
     */
    @Nullable
    public static String castOn(class_3222 caster, class_1309 target, Terms terms) {
        if (ACTIVE.containsKey(caster.method_5667())) {
            return SILENT;
        }
        BarrierSkillConfig.Containment config = BarrierSkillConfig.get().BarrierMaster.containment();
        class_3218 level = caster.method_51469();
        class_243 at = target.method_19538().method_1031(0.0d, target.method_17682() / 2.0f, 0.0d);
        Barrier rings = BarrierManager.createContainmentRings(level, caster, at, Math.max(0.3d, RING_SCALE), buildType(caster, config, terms.colors()));
        if (rings == null) {
            return "The binding fails to form.";
        }
        Binding binding = new Binding(caster.method_5667(), rings.id, rings.dimension, Source.MAGIC, terms);
        binding.origin = at;
        binding.position = at;
        binding.launchTick = level.method_8510();
        binding.runeTier = runeTier(BarrierFilters.epOf(caster));
        // close runs before the binding enters ACTIVE, so a refused cast leaves no entry behind;
        // its barrier is removed on the next line.
        String refusal = close(level, caster, binding, target, config);
        if (refusal != null) {
            BarrierManager.remove(rings.id);
            return refusal;
        }
        ACTIVE.put(caster.method_5667(), binding);
        BarrierManager.playFormation(level, rings);
        return null;
    }

    /**
     * Creates the rings at the caster's eye and registers a FLYING binding; returns false only
     * when the barrier could not be created.
     */
    private static boolean throwRings(class_3222 caster, Source source, Terms terms) {
        BarrierSkillConfig.Containment config = BarrierSkillConfig.get().BarrierMaster.containment();
        class_243 from = caster.method_33571();
        Barrier rings = BarrierManager.createContainmentRings(caster.method_51469(), caster, from, Math.max(0.3d, RING_SCALE), buildType(caster, config, terms.colors()));
        if (rings == null) {
            return false;
        }
        Binding binding = new Binding(caster.method_5667(), rings.id, rings.dimension, source, terms);
        binding.origin = from;
        binding.position = from;
        // Speed per tick is max(1, throwSpeed)/20 times the look vector, so a throwSpeed of 30
        // scales it by 1.5 each tick.
        binding.velocity = caster.method_5720().method_1021(Math.max(1.0d, config.throwSpeed) / 20.0d);
        binding.launchTick = caster.method_51469().method_8510();
        binding.runeTier = runeTier(BarrierFilters.epOf(caster));
        // The homing target is chosen once, at launch, from what the caster is aiming at.
        class_1309 aimed = lookingAt(caster, config);
        if (aimed != null) {
            binding.chasing = aimed.method_5667();
        }
        ACTIVE.put(caster.method_5667(), binding);
        BarrierManager.playFormation(caster.method_51469(), rings);
        return true;
    }

    /**
     * Safe to call for a caster with no binding, since end ignores null.
     */
    public static void stop(UUID caster) {
        end(ACTIVE.get(caster));
    }

    /**
     * Walks a snapshot of the bindings. A binding ends if its caster is offline or dead, its rings
     * are gone, or the caster has left the binding's dimension.
     */
    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        BarrierSkillConfig.Containment config = BarrierSkillConfig.get().BarrierMaster.containment();
        for (Binding binding : List.copyOf(ACTIVE.values())) {
            class_3222 caster = server.method_3760().method_14602(binding.caster);
            Barrier rings = BarrierManager.byId(binding.barrierId);
            if (caster == null || rings == null || !caster.method_5805() || !caster.method_37908().method_27983().method_29177().toString().equals(binding.dimension)) {
                end(binding);
            } else if (binding.source != Source.SKILL || charge(caster, config.magiculeUpkeepPerSecond / 20.0d)) {
                class_3218 level = caster.method_51469();
                boolean alive = binding.state == State.FLYING ? fly(level, caster, binding, config) : wear(level, binding);
                // Rings move only while the binding survives, because end has already dispelled
                // them.
                if (alive) {
                    BarrierManager.moveCarried(rings, binding.position);
                }
            } else {
                tell(caster, "Out of magicules - Containment broke.", class_124.field_1080);
                end(binding);
            }
        }
    }

    /**
     * Advances one tick. Steering happens first, and the distance is added to travelled before any
     * check.
     */
    private static boolean fly(class_3218 level, class_3222 caster, Binding binding, BarrierSkillConfig.Containment config) {
        steer(level, binding, config);
        class_243 next = binding.position.method_1019(binding.velocity);
        binding.travelled += binding.velocity.method_1033();
        // A block raycast over this step that reports anything but field_1333 ends the throw.
        class_3965 blocked = level.method_17742(new class_3959(binding.position, next, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
        if (blocked.method_17783() != class_239.class_240.field_1333) {
            end(binding);
            return false;
        }
        if (BarrierEventHandler.firstBarrierCrossing(level, caster.method_5667(), binding.position, next) != null) {
            end(binding);
            return false;
        }
        // The nearest entity near the step is tried before the range check, so a target right at
        // the range limit is still caught.
        class_1309 struck = firstAlong(level, caster, binding.position, next);
        if (struck != null) {
            String refusal = close(level, caster, binding, struck, config);
            if (refusal != null) {
                tell(caster, refusal, class_124.field_1061);
                end(binding);
                return false;
            }
            // position is not advanced here; close has already moved it to the target's centre.
            return true;
        } else if (binding.travelled >= config.throwRange) {
            end(binding);
            return false;
        } else {
            binding.position = next;
            return true;
        }
    }

    /**
     * Tries to bind the target and returns a refusal or null. On success it charges the toll,
     * registers the target in BOUND, applies every restraint and switches the binding to BOUND.
     */
    @Nullable
    private static String close(class_3218 level, class_3222 caster, Binding binding, class_1309 target, BarrierSkillConfig.Containment config) {
        String refusal = refuses(caster, target, config, binding.terms);
        if (refusal != null) {
            return refusal;
        }
        // Toll is epCostFraction times the target's max EP; 0.1 against 5000 EP costs 500
        // magicules.
        double toll = binding.terms.epCostFraction() * maxEpOf(target);
        if (!canAfford(caster, toll)) {
            return target.method_5477().getString() + " is too much to hold - not enough magicules.";
        }
        spend(caster, toll);
        binding.target = target.method_5667();
        BOUND.put(target.method_5667(), binding.caster);
        // Duration is truncated to whole ticks; 6.5 seconds gives 130 ticks.
        binding.boundUntil = level.method_8510() + ((long) (binding.terms.bindSeconds() * 20.0d));
        binding.boundAt = level.method_8510();
        hold(target, true);
        blind(target, binding, true);
        antiMagic(target, binding);
        ground(target);
        binding.state = State.BOUND;
        binding.position = target.method_19538().method_1031(0.0d, target.method_17682() / 2.0f, 0.0d);
        // The ring radius follows the target's width: a width of 0.6 gives 0.6 × 0.85 = 0.51, with
        // 0.3 as the floor.
        resize(binding, Math.max(0.3d, target.method_17681() * Math.max(0.1d, RING_SCALE)));
        BarrierManager.touch();
        return null;
    }

    /**
     * Checks run in order, and the first failure wins: already held (silent), spiritual form, an
     * immune skill, imprisonment, then a barrier between the caster's eye and the target's centre.
     */
    @Nullable
    private static String refuses(class_3222 caster, class_1309 target, BarrierSkillConfig.Containment config, Terms terms) {
        if (isBound(target.method_5667())) {
            return SILENT;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence != null && existence.isSpiritualForm()) {
            return target.method_5477().getString() + " has no body to bind.";
        }
        if (BarrierFilters.hasAnySkill(target, config.immuneSkills)) {
            return target.method_5477().getString() + " overpowers the binding.";
        }
        if (isImprisoned(target)) {
            return target.method_5477().getString() + " is already imprisoned.";
        }
        if ((caster.method_37908() instanceof class_3218) && BarrierEventHandler.firstBarrierCrossing((class_3218) caster.method_37908(), caster.method_5667(), caster.method_33571(), target.method_19538().method_1031(0.0d, target.method_17682() / 2.0f, 0.0d)) != null) {
            return "A barrier stands in the way.";
        }
        boolean rewrites = BarrierFilters.hasAnySkill(target, LAW_MANIPULATION);
        // The resistance roll happens only for law-manipulation targets with a positive chance;
        // chances above 1 are capped.
        if (rewrites && terms.lawResistChance() > 0.0d && Math.random() < Math.min(1.0d, terms.lawResistChance())) {
            return target.method_5477().getString() + " overpowers the binding.";
        }
        // EP cap: refused silently when target max EP exceeds caster max EP times the fraction.
        // With caster 10000 and fraction 0.5, a 6000 target is refused. A caster with zero max EP
        // skips the cap, and a negative fraction counts as 0.
        double fraction = Math.max(0.0d, rewrites ? terms.lawEpFraction() : terms.epFraction());
        double casterEp = maxEpOf(caster);
        if (casterEp > 0.0d && maxEpOf(target) > casterEp * fraction) {
            return SILENT;
        }
        return null;
    }

    /**
     * Any error while reading the effect counts as not imprisoned.
     */
    public static boolean isImprisoned(class_1309 entity) {
        try {
            return entity.method_6059(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Falls back to BarrierFilters.epOf if EnergyHelper throws.
     */
    private static double maxEpOf(class_1309 entity) {
        try {
            return EnergyHelper.getMaxEP(entity);
        } catch (Throwable th) {
            return BarrierFilters.epOf(entity);
        }
    }

    /**
     * Keeps a held target restrained each tick. The binding ends if there is no target, the time
     * is up, or the target is dead or missing from this level.
     */
    private static boolean wear(class_3218 level, Binding binding) {
        if (binding.target == null) {
            end(binding);
            return false;
        } else if (level.method_8510() >= binding.boundUntil) {
            end(binding);
            return false;
        } else {
            if (level.method_14190(binding.target) instanceof class_1309) {
                class_1309 worn = (class_1309) level.method_14190(binding.target);
                if (worn.method_5805()) {
                    // Puts the pin back if something stripped the modifier from the field_23719
                    // attribute.
                    if (worn.method_5996(class_5134.field_23719) != null && worn.method_5996(class_5134.field_23719).method_6199(PIN_ID) == null) {
                        hold(worn, true);
                    }
                    // Horizontal motion is zeroed and only downward vertical speed is kept, so the
                    // target can fall but not rise.
                    worn.method_18800(0.0d, Math.min(0.0d, worn.method_18798().field_1351), 0.0d);
                    worn.field_6037 = true;
                    // Effects last 40 ticks and are refreshed here, so they lapse shortly after
                    // refreshing stops.
                    blind(worn, binding, true);
                    antiMagic(worn, binding);
                    ground(worn);
                    binding.position = worn.method_19538().method_1031(0.0d, worn.method_17682() / 2.0f, 0.0d);
                    return true;
                }
            }
            end(binding);
            return false;
        }
    }

    /**
     * Homing: blends the unit velocity toward the unit direction of the target's centre by
     * homingResponse, clamped to 0..1, then renormalises and restores the speed. A response of 1
     * turns straight at the target, and 0 keeps the course.
     */
    private static void steer(class_3218 level, Binding binding, BarrierSkillConfig.Containment config) {
        if (binding.chasing == null) {
            return;
        }
        if (level.method_14190(binding.chasing) instanceof class_1309) {
            class_1309 target = (class_1309) level.method_14190(binding.chasing);
            if (target.method_5805()) {
                class_243 toward = target.method_19538().method_1031(0.0d, target.method_17682() / 2.0f, 0.0d).method_1020(binding.position);
                // When the rings already sit at the target's centre there is no direction, so the
                // course is left unchanged.
                if (toward.method_1027() < 1.0E-6d) {
                    return;
                }
                double speed = binding.velocity.method_1033();
                double response = Math.max(0.0d, Math.min(1.0d, config.homingResponse));
                binding.velocity = binding.velocity.method_1029().method_1019(toward.method_1029().method_1020(binding.velocity.method_1029()).method_1021(response)).method_1029().method_1021(speed);
                return;
            }
        }
        // A target that died or left this level stops homing for the rest of the flight.
        binding.chasing = null;
    }

    /**
     * Scans a box from the eye to the reach point, grown by 2. It keeps the entity whose centre
     * has the highest cosine with the look vector above 0.986, a cone of about 9.6 degrees, and
     * skips any with a barrier between it and the eye.
     */
    @Nullable
    private static class_1309 lookingAt(class_3222 caster, BarrierSkillConfig.Containment config) {
        class_243 eye = caster.method_33571();
        class_243 reach = eye.method_1019(caster.method_5720().method_1021(Math.max(1.0d, config.targetRange)));
        class_1309 best = null;
        double bestAngle = 0.986d;
        for (class_1309 candidate : caster.method_51469().method_8390(class_1309.class, new class_238(eye, reach).method_1014(2.0d), living -> {
            return living.method_5805() && living != caster && !living.method_7325();
        })) {
            class_243 toward = candidate.method_19538().method_1031(0.0d, candidate.method_17682() / 2.0f, 0.0d).method_1020(eye);
            if (toward.method_1027() >= 1.0E-6d) {
                double alignment = toward.method_1029().method_1026(caster.method_5720());
                if (alignment > bestAngle && BarrierEventHandler.firstBarrierCrossing(caster.method_51469(), caster.method_5667(), eye, candidate.method_19538().method_1031(0.0d, candidate.method_17682() / 2.0f, 0.0d)) == null) {
                    bestAngle = alignment;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Pins two attributes with a -1 modifier of operation field_6331 and clears horizontal
     * velocity; with bind false it only removes the modifiers.
     */
    private static void hold(class_1309 entity, boolean bind) {
        setPin(entity, class_5134.field_23719, bind);
        setPin(entity, class_5134.field_23728, bind);
        if (bind) {
            entity.method_18800(0.0d, entity.method_18798().field_1351, 0.0d);
        }
    }

    /**
     * Applies only to magic-source bindings; the 40-tick effect relies on wear refreshing it.
     */
    private static void antiMagic(class_1309 entity, Binding binding) {
        if (binding.source != Source.MAGIC) {
            return;
        }
        entity.method_6092(new class_1293(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC), 40, 0, false, false, true));
    }

    /**
     * A no-op unless the terms ask for blindness; passing false removes the effect.
     */
    private static void blind(class_1309 entity, Binding binding, boolean on) {
        if (!binding.terms.blind()) {
            return;
        }
        class_6880<class_1291> blindness = TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS);
        if (!on) {
            entity.method_6016(blindness);
        } else {
            entity.method_6092(new class_1293(blindness, 40, 0, false, false, false));
        }
    }

    /**
     * Non-players get method_5875(false). Players for whom method_7337 or method_7325 is true are
     * left alone; others lose both ability flags, synced through method_7355 only if one was set.
     */
    private static void ground(class_1309 entity) {
        if (!(entity instanceof class_3222)) {
            entity.method_5875(false);
            return;
        }
        class_3222 player = (class_3222) entity;
        if (player.method_7337() || player.method_7325()) {
            return;
        }
        class_1656 abilities = player.method_31549();
        if (abilities.field_7478 || abilities.field_7479) {
            abilities.field_7479 = false;
            abilities.field_7478 = false;
            player.method_7355();
        }
    }

    /**
     * A single id lets setPin drop any previous modifier before adding one, and lets wear detect
     * whether the pin is still there.
     */
    private static final class_2960 PIN_ID = class_2960.method_60655("dravovik", "containment_bind");

    /**
     * Remove-then-add keeps at most one pin modifier per attribute. Entities lacking the attribute
     * are skipped.
     */
    private static void setPin(class_1309 entity, class_6880<class_1320> attribute, boolean bind) {
        class_1324 instance = entity.method_5996(attribute);
        if (instance == null) {
            return;
        }
        if (instance.method_6199(PIN_ID) != null) {
            instance.method_6200(PIN_ID);
        }
        if (!bind) {
            return;
        }
        instance.method_26835(new class_1322(PIN_ID, -1.0d, class_1322.class_1323.field_6331));
    }

    /**
     * Not a true swept hit test: it takes the entity in the segment's box, grown by 0.6, whose
     * feet are closest to the segment start.
     */
    @Nullable
    private static class_1309 firstAlong(class_3218 level, class_3222 caster, class_243 from, class_243 to) {
        class_238 swept = new class_238(from, to).method_1014(0.6d);
        class_1309 closest = null;
        double nearest = Double.MAX_VALUE;
        for (class_1309 candidate : level.method_8390(class_1309.class, swept, living -> {
            return living.method_5805() && living != caster && !living.method_7325();
        })) {
            double distance = candidate.method_19538().method_1025(from);
            if (distance < nearest) {
                nearest = distance;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Updates both the barrier radius and its custom type's radius, then marks the barriers dirty.
     */
    private static void resize(Binding binding, double radius) {
        Barrier rings = BarrierManager.byId(binding.barrierId);
        if (rings == null) {
            return;
        }
        rings.radius = radius;
        if (rings.customType != null) {
            rings.customType.radius = radius;
        }
        BarrierManager.markDirty();
    }

    /**
     * ACTIVE is cleared first, so sealsOn and tick stop seeing the binding before cleanup runs.
     */
    private static void end(@Nullable Binding binding) {
        if (binding == null) {
            return;
        }
        ACTIVE.remove(binding.caster);
        if (binding.target != null) {
            BOUND.remove(binding.target);
            MinecraftServer running = BarrierManager.server();
            if (running != null) {
                // Every level is searched because the target may have changed dimension; only the
                // first match is restored.
                Iterator<class_3218> it = running.method_3738().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    class_3218 level = it.next();
                    if (level.method_14190(binding.target) instanceof class_1309) {
                        class_1309 freed = (class_1309) level.method_14190(binding.target);
                        hold(freed, false);
                        blind(freed, binding, false);
                        if (binding.source == Source.MAGIC) {
                            freed.method_6016(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC));
                        }
                        break;
                    }
                }
            }
        }
        BarrierSkillConfig.Containment config = BarrierSkillConfig.get().BarrierMaster.containment();
        MinecraftServer server = BarrierManager.server();
        Barrier rings = BarrierManager.byId(binding.barrierId);
        if (rings != null) {
            // Rings are moved to the last tracked position before they dissolve.
            BarrierManager.moveTo(rings, binding.position);
            BarrierManager.dispel(rings);
            BarrierManager.touch();
        }
        if (server == null) {
            return;
        }
        // Magic bindings hand off to SpatialBindMagic and get no cooldown here.
        if (binding.source == Source.MAGIC) {
            SpatialBindMagic.onBindEnded(binding.caster);
            return;
        }
        class_3222 caster = server.method_3760().method_14602(binding.caster);
        if (caster != null) {
            // Cooldown seconds round up, so 7.2 gives 8, and negative values become 0.
            applyCooldown(caster, (int) Math.ceil(Math.max(0.0d, config.cooldownSeconds)));
        }
    }

    private static void applyCooldown(class_3222 player, int seconds) {
        BarrierMasterSkill.applyCooldown(player, 2, seconds);
    }

    /**
     * Passes unless the caster is held under seals; a sealed skill is blocked with interruptFalse.
     * Under EVERYTHING any skill not tagged unique or ultimate is blocked, while SPELL blocks none
     * here.
     */
    public static EventResult onActivateSkill(Changeable<ManasSkillInstance> cast, class_1309 caster, int keyNumber, int mode) {
        Seals seals = sealsOn(caster.method_5667());
        if (seals == null) {
            return EventResult.pass();
        }
        ManasSkillInstance instance = (ManasSkillInstance) cast.get();
        if (instance == null) {
            return EventResult.pass();
        }
        boolean sealed = (seals.magic() && instance.is(TensuraSkillTags.MAGIC) && (!seals.elementalMagicOnly() || instance.is(TensuraSkillTags.ASPECTUAL_MAGIC) || instance.is(TensuraSkillTags.SPIRITUAL_MAGIC))) || (seals.battlewill() && instance.is(TensuraSkillTags.BATTLEWILL)) || (seals.lesserSkills() && !isTopTier(instance));
        if (sealed) {
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    private static boolean isTopTier(ManasSkillInstance instance) {
        return instance.is(TensuraSkillTags.UNIQUE_SKILLS) || instance.is(TensuraSkillTags.ULTIMATE_SKILLS);
    }

    /**
     * Null when the entity is not held or its caster's binding is gone.
     */
    @Nullable
    private static Seals sealsOn(UUID entity) {
        UUID caster = BOUND.get(entity);
        if (caster == null) {
            return null;
        }
        Binding binding = ACTIVE.get(caster);
        return binding == null ? null : binding.terms.seals();
    }

    public static boolean sealsTeleport(class_1309 entity) {
        Seals seals = sealsOn(entity.method_5667());
        return seals != null && seals.teleport();
    }

    /**
     * Cancels damage whose attacker, from method_5526, is a held living entity under a physical
     * seal; player attackers get a notice. Events already cancelled are ignored.
     */
    public static void onIncomingDamage(DamageContext event) {
        if (event.cancelled()) {
            return;
        }
        if (event.source().method_5526() instanceof class_1309) {
            class_1309 attacker = (class_1309) event.source().method_5526();
            Seals seals = sealsOn(attacker.method_5667());
            if (seals == null || !seals.physical()) {
                return;
            }
            event.cancel();
            if (attacker instanceof class_3222) {
                class_3222 player = (class_3222) attacker;
                tell(player, "Bound - you cannot strike.", class_124.field_1061);
                return;
            }
            return;
        }
    }

    /**
     * Cosmetic barrier type with no integrity, costs, cooldown or per-player limit; it cannot be
     * hit in melee and neither contains nor blocks entry.
     */
    private static BarriersConfig.BarrierType buildType(class_3222 caster, BarrierSkillConfig.Containment config, @Nullable List<String> colorOverride) {
        BarriersConfig.BarrierType type = new BarriersConfig.BarrierType();
        type.shape = "containment_rings";
        type.radius = Math.max(0.3d, RING_SCALE);
        type.maxRadius = 4.0d;
        type.integritySizeExponent = 0.0d;
        type.upkeepSizeExponent = 0.0d;
        type.maxIntegrity = 0.0d;
        type.magiculeCastCost = 0.0d;
        type.magiculeUpkeepPerSecond = 0.0d;
        type.castCooldownSeconds = 0.0d;
        type.maxPerPlayer = 0;
        type.layers = 1;
        type.meleeHittable = false;
        type.containment = false;
        type.blockEntry = false;
        type.glassShell = true;
        type.glassRipple = false;
        // A null or empty override falls back to the default palette; the grid uses the palette's
        // first colour.
        List<String> palette = (colorOverride == null || colorOverride.isEmpty()) ? RING_COLOURS : colorOverride;
        type.glassColors = new ArrayList(palette);
        type.gridColor = palette.isEmpty() ? RING_COLOURS.get(0) : palette.get(0);
        type.glassAlpha = RING_ALPHA;
        type.glassColorCycleSeconds = 4.0d;
        type.particle = "";
        type.particleCount = 0;
        return type;
    }

    // Flying: {-1, origin xyz, velocity xyz, launch tick, rune tier, slanted}; bound: {entity id, bound tick, rune tier, slanted}.
    public static double[] renderHint(MinecraftServer server, Barrier rings) {
        // Linear scan for the binding that owns these rings; returns {-1} when none matches, a
        // bound binding has no target, or the target is not found in the rings' level.
        for (Binding binding : ACTIVE.values()) {
            if (binding.barrierId == rings.id) {
                if (binding.state == State.FLYING) {
                    return new double[]{-1.0d, binding.origin.field_1352, binding.origin.field_1351, binding.origin.field_1350, binding.velocity.field_1352, binding.velocity.field_1351, binding.velocity.field_1350, binding.launchTick, binding.runeTier, binding.terms.alwaysSlanted() ? 1.0d : 0.0d};
                }
                if (binding.target == null) {
                    return new double[]{-1.0d};
                }
                class_3218 level = BarrierManager.levelFor(rings.dimension);
                if (level != null && level.method_14190(binding.target) instanceof class_1309) {
                    class_1309 worn = (class_1309) level.method_14190(binding.target);
                    return new double[]{worn.method_5628(), binding.boundAt, binding.runeTier, binding.terms.alwaysSlanted() ? 1.0d : 0.0d};
                }
            }
        }
        return new double[]{-1.0d};
    }

    /**
     * Counts how many configured thresholds the EP meets, so order does not matter and non-numbers
     * are ignored; thresholds 1000, 10000 and 100000 with 25000 EP give tier 2.
     */
    public static int runeTier(double ep) {
        int tier = 0;
        for (Object threshold : BarrierSkillConfig.get().BarrierMaster.containment().runeTierEp) {
            if ((threshold instanceof Number) && ep >= ((Number) threshold).doubleValue()) {
                tier++;
            }
        }
        return tier;
    }

    /**
     * Upkeep charge: unlike spend, a shortfall empties the pool to zero and returns false. A
     * missing storage counts as paid.
     */
    private static boolean charge(class_3222 player, double amount) {
        if (amount <= 0.0d || player.method_56992()) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            return true;
        }
        if (existence.getMagicule() < amount) {
            existence.setMagicule(0.0d);
            return false;
        }
        existence.setMagicule(existence.getMagicule() - amount);
        return true;
    }

    /**
     * Deducts without failing, and clamps the pool at zero.
     */
    private static void spend(class_3222 player, double amount) {
        if (amount <= 0.0d || player.method_56992()) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence != null) {
            existence.setMagicule(Math.max(0.0d, existence.getMagicule() - amount));
        }
    }

    private static void tell(class_3222 player, String message, class_124 color) {
        if (message == null || message.isBlank()) {
            return;
        }
        player.method_7353(class_2561.method_43470(message).method_27692(color), true);
    }

    /**
     * Clears both maps without calling end, so no effects are removed and no rings are dispelled.
     */
    public static void reset() {
        ACTIVE.clear();
        BOUND.clear();
    }
}
