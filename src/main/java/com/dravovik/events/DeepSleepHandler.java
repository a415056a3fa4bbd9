package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.DamageContext;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Deep Sleep barrier effects.
 *
 * <p><b>Resistance degradation:</b> while the owner stands inside an active
 * deep-sleep barrier, their resistance-degradation attribute is raised to at
 * least {@code resistDegradation} by a removable modifier, which is stripped
 * once they are no longer inside.
 *
 * <p><b>Drowsy chant penalty:</b> non-friendly players inside have their chant
 * speed scaled by {@code chantSpeedFactor} and are given the Drowsiness effect.
 * The penalty is stripped once they are no longer inside.
 *
 * <p><b>Spiritual damage:</b> hits the owner lands on an entity inside the
 * field, while standing in it too, also deal {@code spiritualDamage} as
 * spiritual damage.
 */
public final class DeepSleepHandler {
    /**
     * All state is static and shared by every level on the server.
     */
    private DeepSleepHandler() {}

    /**
     * Counts server ticks; the field scan runs only when this reaches a multiple of the scan
     * interval.
     */
    private static int tickCounter = 0;

    private static final class_2960 RESIST_ID =
            class_2960.method_60655("dravovik", "deep_sleep_resist");
    private static final class_2960 CHANT_ID =
            class_2960.method_60655("dravovik", "deep_sleep_chant");

    /**
     * Ids this handler has given a modifier to. An id leaves the set only after its modifier is
     * stripped, or when the id no longer resolves to an entity.
     */
    private static final Set<UUID> DEGRADED = new HashSet<>(); // owners with the degradation applied
    private static final Set<UUID> SLOWED = new HashSet<>();   // entities with the chant penalty applied

    /**
     * The finally block records the timing under "deep_sleep" even on ticks that return early.
     */
    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try { perfTimedTick(server); } finally { BarrierPerf.end("deep_sleep", perfT0); }
    }

    private static void perfTimedTick(MinecraftServer server) {
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        int scan = UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.fieldScanSeconds);
        // The scan runs once every scan ticks. For example, with a scan of 20 it runs on ticks 20,
        // 40, 60 and so on.
        if (++tickCounter % scan != 0) return;

        // These sets are gathered across every level and barrier, so an entity inside any
        // deep-sleep field keeps its modifier. Comparing them with the stored sets below finds who
        // left.
        Set<UUID> degradedNow = new HashSet<>();
        Set<UUID> slowedNow = new HashSet<>();

        for (class_3218 level : server.method_3738()) {
            for (Barrier b : BarrierManager.in(level)) {
                // Occupants of a fading barrier count as outside, so this scan strips their
                // modifiers.
                if (BarrierManager.isFading(b)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(b);
                if (type == null || !type.deepSleep) continue;
                class_1309 owner = UniqueFieldSupport.ownerIn(level, b);

                // Owner gets resistance degradation while inside the field.
                if (owner != null && b.contains(owner.method_19538()) && applyResistDegradation(owner, base)) {
                    // The owner is tracked whenever the attribute exists, even when no modifier
                    // had to be added.
                    degradedNow.add(owner.method_5667());
                }

                // Non-friendly players inside take the drowsy chant penalty.
                for (class_1309 e : UniqueFieldSupport.occupants(level, b)) {
                    // Only players take the penalty. Other occupants and friendly players are
                    // skipped.
                    if (!(e instanceof class_1657 p) || UniqueFieldSupport.isFriendly(b, type, p)) continue;
                    applyChantPenalty(p, base);
                    slowedNow.add(p.method_5667());
                    // The duration is three scan intervals, so the effect lasts until the next
                    // refresh; a scan of 20 ticks gives 60. A level of 1 or lower gives amplifier
                    // 0. Leaving strips only the chant modifier, and this effect runs out by
                    // itself.
                    p.method_6092(new class_1293(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                            scan * 3, Math.max(0, CustomBarriersConfig.get().uniques.deepSleep.drowsinessLevel - 1),
                            false, false, false));
                }
            }
        }

        // Owners who left the field lose the resistance degradation.
        for (UUID id : List.copyOf(DEGRADED)) {
            // The loop walks a copy because it removes from DEGRADED. An id that no longer
            // resolves is dropped without being stripped.
            if (degradedNow.contains(id)) continue;
            class_1309 p = UniqueFieldSupport.resolve(server, id);
            if (p != null) stripResistDegradation(p, base);
            DEGRADED.remove(id);
        }
        // From here, DEGRADED holds exactly the owners found inside this scan.
        DEGRADED.addAll(degradedNow);

        // Slowed players who left the field (or vanished) recover.
        for (UUID id : List.copyOf(SLOWED)) {
            // An id that no longer resolves is dropped without being stripped.
            if (slowedNow.contains(id)) continue;
            class_1309 e = UniqueFieldSupport.resolve(server, id);
            if (e != null) stripChantPenalty(e);
            SLOWED.remove(id);
        }
        SLOWED.addAll(slowedNow);
    }

    /**
     * Deep Sleep spiritual damage: when the owner, standing inside their
     * deep-sleep field, hits an entity that is also inside it, the victim takes
     * additional flat spiritual damage.
     */
    public static void onIncomingDamage(DamageContext event) {
        class_1309 victim = event.victim();
        // Only hits in a server level are handled.
        if (!(victim.method_37908() instanceof class_3218 level)) return;
        class_1297 actor = event.source().method_5529();
        // Self-hits are ignored, as are sources with no living attacker.
        if (!(actor instanceof class_1309 attacker) || attacker == victim) return;
        Barrier b = UniqueFieldSupport.barrierAround(level, victim.method_19538(), t -> t.deepSleep);
        // Only the field found around the victim is checked.
        if (b == null || !b.isOwner(attacker.method_5667())) return; // only the owner's hits count
        if (!b.contains(attacker.method_19538())) return;            // attacker must be inside the field too
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        // Negative config values clamp to 0, so any spiritualDamage of 0 or less turns this extra
        // damage off.
        float spiritual = (float) Math.max(0.0, CustomBarriersConfig.get().uniques.deepSleep.spiritualDamage);
        if (spiritual <= 0.0f) return;
        // The original hit is left as it is; this damage is dealt on top of it.
        TensuraDamageHelper.directSpiritualHurt(victim, attacker,
                TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DROWSY_DEATH, attacker),
                spiritual);
    }

    /**
     * Raises the attribute to at least the configured value. For example, a current 0.2 with a
     * target of 0.5 gives a modifier of 0.3. If current is already at or above the target, any old
     * modifier is removed and none is added. Returns false only when the attribute or its instance
     * is missing.
     */
    private static boolean applyResistDegradation(class_1309 p, CustomBarriersConfig.Baseline base) {
        class_6880<class_1320> attr = degradationAttribute(base);
        if (attr == null) return false;
        class_1324 inst = p.method_5996(attr);
        if (inst == null) return false;
        class_1322 existing = inst.method_6199(RESIST_ID);
        // current value without our own modifier
        double current = inst.method_6194() - (existing == null ? 0.0 : existing.comp_2449());
        double add = Math.max(0.0, CustomBarriersConfig.get().uniques.deepSleep.resistDegradation) - current;
        // The modifier is replaced rather than updated in place, and RESIST_ID keys it.
        if (existing != null) inst.method_6200(RESIST_ID);
        if (add > 0.0)
            inst.method_26835(new class_1322(RESIST_ID, add, class_1322.class_1323.field_6328));
        return true;
    }

    /**
     * Does nothing when the attribute or the modifier is absent, so a second call has no effect.
     */
    private static void stripResistDegradation(class_1309 p, CustomBarriersConfig.Baseline base) {
        class_6880<class_1320> attr = degradationAttribute(base);
        if (attr == null) return;
        class_1324 inst = p.method_5996(attr);
        if (inst != null && inst.method_6199(RESIST_ID) != null) inst.method_6200(RESIST_ID);
    }

    /**
     * The first configured resistance-degradation attribute found in the
     * registry, otherwise Tensura's resistance-degradation attribute.
     */
    private static @Nullable class_6880<class_1320> degradationAttribute(CustomBarriersConfig.Baseline base) {
        if (CustomBarriersConfig.get().uniques.deepSleep.resistDegradationAttributes != null) {
            for (String id : CustomBarriersConfig.get().uniques.deepSleep.resistDegradationAttributes) {
                if (id == null || id.isBlank()) continue;
                try {
                    Optional<class_6880.class_6883<class_1320>> h =
                            class_7923.field_41190.method_55841(class_2960.method_60654(id.trim()));
                    if (h.isPresent()) return h.get();
                } catch (Exception ignored) {
                    // malformed candidate id — try the next one
                }
            }
        }
        return TensuraAttributes.RESISTANCE_DEGRADATION;
    }

    private static void applyChantPenalty(class_1309 e, CustomBarriersConfig.Baseline base) {
        class_1324 inst = e.method_5996(TensuraAttributes.CHANT_SPEED);
        if (inst == null) return;
        // The factor is clamped to the range 0 to 1. For example, 0.5 gives want = -0.5, which
        // halves chant speed. A factor of 1 gives 0, which adds a modifier with no effect.
        double factor = Math.max(0.0, Math.min(1.0, CustomBarriersConfig.get().uniques.deepSleep.chantSpeedFactor));
        double want = factor - 1.0; // multiplies the total chant speed by factor
        class_1322 existing = inst.method_6199(CHANT_ID);
        // When the amount is unchanged, the modifier is left as is rather than re-added every
        // scan.
        if (existing != null && existing.comp_2449() == want) return;
        if (existing != null) inst.method_6200(CHANT_ID);
        inst.method_26835(new class_1322(CHANT_ID, want, class_1322.class_1323.field_6331));
    }

    private static void stripChantPenalty(class_1309 e) {
        class_1324 inst = e.method_5996(TensuraAttributes.CHANT_SPEED);
        if (inst != null && inst.method_6199(CHANT_ID) != null) inst.method_6200(CHANT_ID);
    }

    /** Remove every penalty this handler applied. */
    public static void restoreAll(MinecraftServer server) {
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        for (UUID id : List.copyOf(DEGRADED)) {
            class_1309 p = UniqueFieldSupport.resolve(server, id);
            if (p != null) stripResistDegradation(p, base);
        }
        DEGRADED.clear();
        for (UUID id : List.copyOf(SLOWED)) {
            class_1309 e = UniqueFieldSupport.resolve(server, id);
            if (e != null) stripChantPenalty(e);
        }
        SLOWED.clear();
    }
}
