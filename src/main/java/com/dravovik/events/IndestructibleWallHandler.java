package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.DamageContext;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraTags;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

/**
 * Indestructible Wall: friendly members inside the field gain bonus armor and knockback
 * resistance for as long as they stand inside, and the field "takes the hit": a fraction of
 * their incoming damage is redirected to the field owner when the owner is loaded and alive.
 *
 * The attribute modifiers use a fixed modifier id and are added/removed directly on the
 * attribute instance; a periodic scan strips them from entities that have left every field.
 *
 * While the redirected hit is applied to the owner, the owner is marked in {@link #SUBSTITUTING}
 * so the incoming-damage handler skips that nested event instead of redirecting it again.
 */
public final class IndestructibleWallHandler {
    private IndestructibleWallHandler() {}

    private static int tickCounter = 0;

    private static final class_2960 GUARD_ID =
            class_2960.method_60655("dravovik", "indestructible_wall");

    /** Entities we've granted the guard modifiers to — so the refresh can strip any that left every field. */
    private static final Set<UUID> GUARDED = new HashSet<>();

    /** Re-entrancy guard: owners whose redirected damage is currently being applied. */
    private static final Set<UUID> SUBSTITUTING = new HashSet<>();

    /**
     * The isEmpty test is a fast path. The result is true only while onIncomingDamage is applying
     * a redirected hit to that owner.
     */
    public static boolean isSubstituting(UUID id) {
        return !SUBSTITUTING.isEmpty() && SUBSTITUTING.contains(id);
    }

    /**
     * Moves a clamped share of a friendly member's hit onto the field owner. The member keeps the
     * rest, and every early return leaves the full amount on the member.
     */
    public static void onIncomingDamage(DamageContext event) {
        class_1309 victim = event.victim();
        // Only server levels are handled; other sides return before any redirect.
        if (!(victim.method_37908() instanceof class_3218 level)) return;

        // Skip our own forwarded damage (we re-fire it for the owner) and obvious bypasses.
        if (SUBSTITUTING.contains(victim.method_5667())) return;
        class_1282 src = event.source();
        if (src.method_48789(class_8103.field_42242)) return;
        if (src.method_48789(TensuraTags.DamageTypes.IS_SPIRITUAL)) return;

        Barrier wall = UniqueFieldSupport.barrierAround(level, victim.method_19538(),
                def -> def.indestructibleWall);
        if (wall == null) return;
        BarriersConfig.BarrierType def = BarrierManager.typeDef(wall); if (def == null) return;
        // The wall takes the hit only for others, never for the owner.
        if (wall.isOwner(victim.method_5667())) return;
        if (!UniqueFieldSupport.isFriendly(wall, def, victim)) return;

        class_1309 owner = UniqueFieldSupport.ownerIn(level, wall);
        // The owner must be loaded, alive and distinct from the victim, or nothing is redirected.
        if (owner == null || !owner.method_5805() || owner == victim) return;
        // Don't redirect damage the owner dealt themselves.
        class_1297 attacker = src.method_5529();
        if (attacker != null && attacker.method_5667().equals(owner.method_5667())) return;

        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;

        // The config value is clamped to 0..1, so 1.5 acts as 1.0 and moves the whole hit.
        double fraction = Math.max(0.0, Math.min(1.0,
                CustomBarriersConfig.get().uniques.indestructibleWall.redirectFraction));
        if (fraction <= 0.0) return;
        // With a 10.0 hit and a fraction of 0.3, 3.0 goes to the owner and the member keeps 7.0.
        float redirected = (float) (event.amount() * fraction);
        if (redirected <= 0.0f) return;
        // Reduce on the original first (it'll still take the remainder), then hit the owner.
        event.setAmount(event.amount() - redirected);

        // Marked before the nested hit and cleared in finally, so a throwing hit cannot leave the
        // owner skipped for later damage.
        SUBSTITUTING.add(owner.method_5667());
        try {
            // Reset the owner's invulnerability so the redirected hit actually registers.
            owner.field_6008 = 0;
            // The nested damage event for the owner is skipped through SUBSTITUTING.
            owner.method_5643(src instanceof TensuraDamageSource tds ? tds.tensura$setDodgeBypass() : src, redirected);
        } finally {
            SUBSTITUTING.remove(owner.method_5667());
        }

        // Only players receive the shield message.
        if (owner instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43470(
                    String.format("Shielded %s for %.1f",
                            victim.method_5477().getString(), redirected)).method_27692(class_124.field_1065), true);
        }
    }

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("indestructible_wall", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        // Runs every tick but scans only when the counter reaches a multiple of the scan interval.
        if (++tickCounter % UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.fieldScanSeconds) != 0) return;

        Set<UUID> guardedNow = new HashSet<>();
        for (class_3218 level : server.method_3738()) {
            for (Barrier b : BarrierManager.in(level)) {
                if (BarrierManager.isFading(b)) continue;
                BarriersConfig.BarrierType def = BarrierManager.typeDef(b);
                if (def == null || !def.indestructibleWall) continue;
                for (class_1309 e : UniqueFieldSupport.occupants(level, b)) {
                    if (!UniqueFieldSupport.isFriendly(b, def, e)) continue;
                    // A member inside several wall fields is granted the modifiers once per scan.
                    if (guardedNow.contains(e.method_5667())) continue;
                    addOrReplace(e, class_5134.field_23724, CustomBarriersConfig.get().uniques.indestructibleWall.armor);
                    addOrReplace(e, class_5134.field_23718, CustomBarriersConfig.get().uniques.indestructibleWall.knockbackResist);
                    guardedNow.add(e.method_5667());
                }
            }
        }

        // Strip the guard from previously-guarded entities that are no longer in any field.
        for (UUID prior : List.copyOf(GUARDED)) {
            if (guardedNow.contains(prior)) continue;
            // The id is dropped from GUARDED even when resolve returns null.
            class_1309 e = UniqueFieldSupport.resolve(server, prior);
            if (e != null) strip(e);
            GUARDED.remove(prior);
        }
        // Added only after the strip loop, so entities guarded in this scan are never stripped.
        GUARDED.addAll(guardedNow);
    }

    /**
     * Keeps at most one GUARD_ID modifier per attribute. A zero amount adds nothing, an equal
     * amount is left alone, and a changed amount replaces the old one instead of stacking.
     */
    private static void addOrReplace(class_1309 entity, class_6880<class_1320> attr, double amount) {
        if (amount == 0.0) return;
        class_1324 inst = entity.method_5996(attr);
        if (inst == null) return;
        class_1322 existing = inst.method_6199(GUARD_ID);
        if (existing != null && existing.comp_2449() == amount) return;
        if (existing != null) inst.method_6200(GUARD_ID);
        inst.method_26835(new class_1322(GUARD_ID, amount, class_1322.class_1323.field_6328));
    }

    /**
     * Removes only GUARD_ID, and only from armor and knockback resistance, so other modifiers
     * stay.
     */
    private static void strip(class_1309 e) {
        for (class_6880<class_1320> a : List.of(class_5134.field_23724, class_5134.field_23718)) {
            class_1324 inst = e.method_5996(a);
            if (inst != null && inst.method_6199(GUARD_ID) != null) inst.method_6200(GUARD_ID);
        }
    }

    /**
     * Also clears SUBSTITUTING, so no owner stays excluded from redirects.
     */
    public static void restoreAll(MinecraftServer server) {
        for (UUID id : List.copyOf(GUARDED)) {
            class_1309 e = UniqueFieldSupport.resolve(server, id);
            if (e != null) strip(e);
        }
        GUARDED.clear();
        SUBSTITUTING.clear();
    }
}
