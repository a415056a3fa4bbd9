package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.DamageContext;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

/**
 * The per-barrier, data-driven combat effects, tuned by {@link CustomBarriersConfig}:
 *
 * <ul>
 *   <li>{@code nonViolence} — no damage is dealt to or by entities inside, and skills can't be
 *       activated there unless listed in {@code allowedSkills}.</li>
 *   <li>{@code flameField} — fire damage is nullified for the owner and for anyone the field's
 *       filters don't target.</li>
 *   <li>{@code elementResistance} — that element's damage inside is reduced by
 *       {@code elementalResistance.reduction}.</li>
 *   <li>{@code royalBeast} — incoming Battlewill damage is multiplied; while the owner is
 *       transformed, magic and elemental damage is nullified.</li>
 *   <li>{@code berserk} — physical hits by the owner or by those the field spares, dealt from
 *       inside, get a fire bonus and ignite the target.</li>
 * </ul>
 */
public final class ModifierCombatHandler {

    private ModifierCombatHandler() {
    }

    /**
     * Barriers exist only on server levels, so on any other level the victim is treated as being
     * in no barrier.
     */
    private static List<Barrier> barriersAround(class_1309 victim) {
        if (!(victim.method_37908() instanceof class_3218 level)) return List.of();
        return BarrierManager.at(level, victim.method_19538());
    }

    /** Applies the incoming-damage rules across barriers containing the victim. */
    public static void onIncomingDamage(DamageContext event) {
        // Damage that is already cancelled or not positive has nothing left to change.
        if (event.cancelled() || event.amount() <= 0) return;
        class_1309 victim = event.victim();
        // An attacker standing inside a non-violence field deals no damage.
        if (event.source().method_5529() instanceof class_1309 attacker
                && attacker != victim && inNonViolence(attacker)) {
            event.setAmount(0.0F);
            event.cancel();
            return;
        }

        // The attacker rule above is checked before the victim's own surroundings, so a
        // non-violent attacker is stopped even when the victim stands outside every field.
        List<Barrier> inside = barriersAround(victim);
        if (inside.isEmpty()) return;
        for (Barrier barrier : inside) {
            // Fading barriers no longer apply their rules, and barriers without a type definition
            // are ignored.
            if (BarrierManager.isFading(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;

            // Returning here means no other barrier's rules run for this hit.
            if (type.nonViolence) {
                // Nothing can be damaged inside.
                event.setAmount(0.0F);
                event.cancel();
                return;
            }
            // Flame field: fire spares the owner and anyone the field's filters don't target.
            if (type.flameField && event.source().method_48789(class_8103.field_42246)) {
                boolean sheltered = barrier.isOwner(victim.method_5667())
                        || !BarrierFilters.matches(barrier, type, victim);
                if (sheltered) {
                    victim.method_5646();      // put the fire out
                    event.setAmount(0.0F);
                    event.cancel();
                    return;
                }
            }
            // Royal beast runs before berserk, so berserk multiplies the amount royal beast
            // already scaled. Overlapping barriers stack these multipliers in list order.
            if (type.royalBeast) applyRoyalBeast(event, barrier, victim);
            if (type.berserk) applyBerserk(event, barrier, victim);
            // Either helper may cancel or zero the hit, and later barriers must not act on it
            // after that.
            if (event.cancelled() || event.amount() <= 0) return;
        }
    }

    /** Battlewill damage to beings inside a royal_beast barrier is multiplied; while the owner is
     *  transformed, magic and elemental damage is nullified. */
    private static void applyRoyalBeast(DamageContext event, Barrier barrier, class_1309 victim) {
        CustomBarriersConfig.Uniques.RoyalBeast cfg = CustomBarriersConfig.get().uniques.royalBeast;
        class_1282 source = event.source();
        // Transformation is read from the barrier's owner, not from the victim.
        boolean transformed = ownerTransformed(victim, barrier);
        if (transformed && cfg.nullifyMagicWhenTransformed && (isMagic(source) || isElemental(source))) {
            event.setAmount(0.0F);
            event.cancel();
            return;
        }
        if (!isBattlewill(source)) return;
        // Negative multipliers clamp to 0, which zeroes the hit and stops the loop. For example,
        // 10 damage with a multiplier of 1.5 becomes 15.
        double multiplier = transformed
                ? Math.max(0.0, cfg.battlewillMultiplierTransformed)
                : Math.max(0.0, cfg.battlewillMultiplier);
        event.setAmount((float) (event.amount() * multiplier));
    }

    /** Berserk: physical hits by the owner or by those the field spares, dealt from inside, get
     *  boosted and ignite the target. */
    private static void applyBerserk(DamageContext event, Barrier barrier, class_1309 victim) {
        // isPhysical also guarantees a non-null attacker, so the next check only narrows its type.
        if (!isPhysical(event.source())) return;   // only punches, swords, arrows…
        if (!(event.source().method_5529() instanceof class_1309 attacker)) return;
        BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
        if (type == null) return;
        // The attacker qualifies if they own the barrier or if the barrier's filters don't target
        // them.
        boolean ours = barrier.isOwner(attacker.method_5667()) || !BarrierFilters.matches(barrier, type, attacker);
        if (!ours || attacker == victim) return;
        if (!barrier.contains(attacker.method_19538())) return;   // the attacker must be inside

        CustomBarriersConfig.Uniques.Berserk cfg = CustomBarriersConfig.get().uniques.berserk;
        double bonus = Math.max(0.0, cfg.fireBonus);
        // A bonus of 0 or less skips ignition as well as the boost. For example, a bonus of 0.5
        // turns 10 damage into 15.
        if (bonus <= 0.0) return;
        event.setAmount((float) (event.amount() * (1.0 + bonus)));
        // Ignition needs a positive duration and is skipped when victim.method_5753() is true.
        if (cfg.igniteSeconds > 0.0 && !victim.method_5753()) {
            victim.method_5639((float) cfg.igniteSeconds);
        }
    }

    // --- manaskills: field rule ---

    /** Blocks skill activation for any entity inside a nonViolence zone by cancelling the cast.
     *  Creative, spectator and operator players are exempt. Players are told "Not here.";
     *  other entities are blocked silently. */
    public static EventResult onActivateSkill(Changeable<ManasSkillInstance> cast,
                                              class_1309 entity, int keyNumber, int mode) {
        var instance = cast.get();
        // A cast with no instance is not blocked.
        if (instance == null) return EventResult.pass();
        if (entity instanceof class_3222 sp) {
            // These exemptions are checked before the zone lookup. Permission level 2 covers
            // operators.
            if (sp.method_7337() || sp.method_7325() || sp.method_5687(2)) return EventResult.pass(); // no OPs / creative
            if (!inNonViolence(sp)) return EventResult.pass();
            // Skill ids listed in allowedSkills may still be cast inside.
            String id = instance.getSkillId() == null ? "" : instance.getSkillId().toString();
            if (CustomBarriersConfig.get().uniques.nonViolence
                    .allowedSkills.contains(id)) return EventResult.pass();
            // The true flag shows the message above the hotbar instead of in chat.
            sp.method_7353(class_2561.method_43470("Not here.")
                    .method_27692(class_124.field_1064), true);
            // interruptFalse cancels the activation.
            return EventResult.interruptFalse();
        } else {
            // Non-player entities have no exemptions and no allowedSkills check.
            return inNonViolence(entity) ? EventResult.interruptFalse() : EventResult.pass();
        }
    }

    // --- non-violence ---

    /** Per-dimension flag telling whether any non-violence field exists, valid for one barrier version. */
    private record Presence(class_5321<class_1937> dimension,
                            int version, boolean any) {}
    /**
     * One entry per dimension. An entry is stale once BarrierManager.version() differs from the
     * version stored in it.
     */
    private static final Map<class_5321<class_1937>, Presence> NON_VIOLENCE =
            new ConcurrentHashMap<>();

    /** Does any field in this dimension carry {@code nonViolence: true}? Version-cached, so the
     *  common no-field case is cheap. */
    private static boolean anyNonViolence(class_3218 level) {
        // The version is read before the scan. If barriers change during the scan, the entry
        // carries the older version and is recomputed on the next call.
        int version = BarrierManager.version();
        Presence known = NON_VIOLENCE.get(level.method_27983());
        if (known != null && known.version() == version) return known.any();
        boolean any = false;
        // Fading barriers still count here. This flag only gates the precise check in
        // inNonViolence, which does skip them.
        for (Barrier barrier : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type != null && type.nonViolence) { any = true; break; }
        }
        NON_VIOLENCE.put(level.method_27983(), new Presence(level.method_27983(), version, any));
        return any;
    }

    /** Is this entity currently inside any non-fading non-violence barrier? Asks
     *  {@link #anyNonViolence} first so the entity's surroundings are only scanned when such a
     *  zone exists. */
    private static boolean inNonViolence(class_1309 entity) {
        // The cheap per-dimension flag is checked first, so the position lookup runs only when
        // some non-violence field exists.
        if (!(entity.method_37908() instanceof class_3218 level) || !anyNonViolence(level)) return false;
        for (Barrier barrier : barriersAround(entity)) {
            if (BarrierManager.isFading(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type != null && type.nonViolence) return true;
        }
        return false;
    }

    // --- elemental resistance ---

    /**
     * Factor (0..1) multiplied onto an element's damage inside a field that grants
     * {@code elementResistance}.
     */
    public static double elementalKeep(BarriersConfig.BarrierType type, class_1282 source) {
        // A field with no element configured keeps full damage.
        if (type.elementResistance == null || type.elementResistance.isEmpty()) return 1.0;
        var bundle = BarriersConfig.get().elementalDamageTypes;
        List<String> types = bundle.get(type.elementResistance);
        if (types == null || !types.contains(typeId(source))) return 1.0;
        double reduction = CustomBarriersConfig.get().uniques.elementalResistance.reduction;
        // The reduction is clamped to [0, 1]. A reduction of 0.4 keeps 0.6 of the damage, and 1.5
        // keeps 0.
        return Math.max(0.0, 1.0 - Math.max(0.0, Math.min(1.0, reduction)));
    }

    // --- classification / utilities ---

    private static boolean ownerTransformed(class_1309 victim, Barrier barrier) {
        // The owner must be online on the same server; otherwise they count as not transformed.
        if (barrier.owner == null || !(victim.method_37908() instanceof class_3218 level)) return false;
        if (!((Object) level.method_8503().method_3760().method_14602(barrier.owner) instanceof class_3222 owner)) return false;
        // Any exception from the effect check counts as not transformed.
        try {
            return owner.method_6059(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isBattlewill(class_1282 source) {
        return BarriersConfig.get().battlewillDamageTypes.contains(typeId(source));
    }

    private static boolean isMagic(class_1282 source) {
        return BarriersConfig.get().magicDamageTypes.contains(typeId(source));
    }

    private static boolean isElemental(class_1282 source) {
        String id = typeId(source);
        for (var list : BarriersConfig.get().elementalDamageTypes.values()) if (list.contains(id)) return true;
        return false;
    }

    /** True for melee/arrow hits — entity-caused damage that isn't one of the elemental /
     *  battlewill / magic buckets. Berserk keys on it. */
    private static boolean isPhysical(class_1282 source) {
        // Hits with no causing entity never count as physical.
        if (source.method_5529() == null) return false;   // environmental: fall, lava, cactus, drown…
        if (isMagic(source) || isElemental(source) || isBattlewill(source)) return false;
        // The hit counts only when the direct entity is a player, an arrow, or the causing entity itself.
        return source.method_5526() instanceof class_1657 || source.method_5526() instanceof class_1665
                || source.method_5526() == source.method_5529();
    }

    private static String typeId(class_1282 source) {
        // A damage type without a registry key yields an empty id.
        class_5321<class_8110> key = source.method_48793().method_40230().orElse(null);
        return key == null ? "" : key.method_29177().toString();
    }
}
