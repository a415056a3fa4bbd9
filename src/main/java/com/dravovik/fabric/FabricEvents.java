/*
 * Connects Architectury events, and direct calls from elsewhere, to the mod's handler classes.
 * Each entry wraps the event's arguments in a context object, calls its handlers in a fixed order
 * and then reads ctx.cancelled(). Event callbacks turn a cancel into EventResult.interruptFalse(),
 * while the direct entry points return true, or null for damage and heal. The DAMAGE and TICKS
 * lists fix the order of the damage chain and of the per-tick work. As static finals, they are
 * built when the class initialises, before register() or any entry point can run.
 */
package com.dravovik.fabric;

import com.dravovik.events.AccelerationHandler;
import com.dravovik.events.ArroganzHandler;
import com.dravovik.events.BarrierEventHandler;
import com.dravovik.events.BarrierPulseHandler;
import com.dravovik.events.BattlefieldHandler;
import com.dravovik.events.BlackHoleFlightHandler;
import com.dravovik.events.ChatIsolationHandler;
import com.dravovik.events.ClashHandler;
import com.dravovik.events.ContainmentService;
import com.dravovik.events.CoreFieldHandler;
import com.dravovik.events.DeepSleepHandler;
import com.dravovik.events.DomainHandler;
import com.dravovik.events.DominionHandler;
import com.dravovik.events.EmbracingDrainHandler;
import com.dravovik.events.EnrageHandler;
import com.dravovik.events.FullCounterHandler;
import com.dravovik.events.IndestructibleWallHandler;
import com.dravovik.events.LastChanceHandler;
import com.dravovik.events.ModifierCombatHandler;
import com.dravovik.events.ReflectorHandler;
import com.dravovik.events.SoulConsumeHandler;
import com.dravovik.events.SoundIsolationHandler;
import com.dravovik.events.SuppressionHandler;
import com.dravovik.events.TakeoverHandler;
import com.dravovik.events.VeilHandler;
import com.dravovik.platform.event.AttackContext;
import com.dravovik.platform.event.BlockBreakContext;
import com.dravovik.platform.event.BlockPlaceContext;
import com.dravovik.platform.event.ChatContext;
import com.dravovik.platform.event.CriticalHitContext;
import com.dravovik.platform.event.DamageContext;
import com.dravovik.platform.event.DeathContext;
import com.dravovik.platform.event.ExplosionContext;
import com.dravovik.platform.event.HealContext;
import com.dravovik.platform.event.SoundContext;
import com.dravovik.platform.event.SpawnCheckContext;
import com.dravovik.util.BarrierAttributes;
import com.dravovik.util.BarrierPerf;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.ExplosionEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class FabricEvents {
    private FabricEvents() {}

    public static void register() {
        // BarrierPerf.onTickPre runs at the start of each server tick and onTickPost after every
        // TICKS handler has run, so the two calls bracket all of the tick's handler work.
        TickEvent.SERVER_PRE.register(BarrierPerf::onTickPre);
        TickEvent.SERVER_POST.register(server -> {
            // Handlers run one after another in TICKS order and return nothing, so no handler's
            // result can skip a later one.
            for (var handler : TICKS) handler.accept(server);
            BarrierPerf.onTickPost(server);
        });

        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            DeathContext ctx = new DeathContext(entity, source);
            // LastChanceHandler sees every death first; if it cancels, SuppressionHandler and
            // SoulConsumeHandler never run and interruptFalse cancels the death.
            com.dravovik.events.LastChanceHandler.onLivingDeath(ctx);
            if (ctx.cancelled()) return EventResult.interruptFalse();
            SuppressionHandler.onLivingDeath(ctx);
            if (ctx.cancelled()) return EventResult.interruptFalse();
            // SoulConsumeHandler is reached only when neither earlier handler cancelled, and it
            // gets the bare entity, so it cannot cancel the death.
            SoulConsumeHandler.onDeath(entity);
            return EventResult.pass();
        });

        EntityEvent.LIVING_CHECK_SPAWN.register((entity, level, x, y, z, type, spawner) -> {
            // Only class_1308 entities in a class_3218 level reach the spawn handler; anything
            // else passes untouched.
            if (!(entity instanceof net.minecraft.class_1308 mob)) return EventResult.pass();
            if (!(level instanceof net.minecraft.class_3218 sl)) return EventResult.pass();
            SpawnCheckContext ctx = new SpawnCheckContext(mob, sl);
            BarrierEventHandler.onSpawnPositionCheck(ctx);
            return ctx.cancelled() ? EventResult.interruptFalse() : EventResult.pass();
        });

        EntityEvent.ADD.register((entity, level) -> {
            // Every added entity goes to both handlers, and the result is always pass, so neither
            // handler can stop the entity from being added.
            BarrierEventHandler.onEntityJoin(entity);
            AccelerationHandler.onProjectileSpawn(entity);
            return EventResult.pass();
        });

        PlayerEvent.ATTACK_ENTITY.register((player, level, target, hand, hitResult) -> {
            AttackContext ctx = new AttackContext(player, target);
            BarrierEventHandler.onAttackEntity(ctx);
            return ctx.cancelled() ? EventResult.interruptFalse() : EventResult.pass();
        });

        BlockEvent.BREAK.register((level, pos, state, player, xp) -> {
            // Breaks in any level that is not a class_3218 pass without consulting the handler.
            if (!(level instanceof net.minecraft.class_3218 sl)) return EventResult.pass();
            BlockBreakContext ctx = new BlockBreakContext(sl, pos, player);
            BarrierEventHandler.onBlockBreak(ctx);
            return ctx.cancelled() ? EventResult.interruptFalse() : EventResult.pass();
        });

        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            net.minecraft.class_1937 level = player.method_37908();
            if (!(level instanceof net.minecraft.class_3218 sl)) return EventResult.pass();
            // A right-click counts as a placement only when the item in the used hand is a
            // class_1747; for anything else the handler is never consulted.
            if (!(player.method_5998(hand).method_7909() instanceof net.minecraft.class_1747)) return EventResult.pass();
            // The context gets the position derived from the clicked position and face, not the
            // clicked position itself.
            BlockPlaceContext ctx = new BlockPlaceContext(sl, pos.method_10093(face), player);
            BarrierEventHandler.onBlockPlace(ctx);
            return ctx.cancelled() ? EventResult.interruptFalse() : EventResult.pass();
        });

        ExplosionEvent.DETONATE.register((level, explosion, affectedEntities) -> {
            // DETONATE returns nothing, so the explosion handler cannot cancel here; it only
            // receives the level and four values read from the explosion.
            if (!(level instanceof net.minecraft.class_3218 sl)) return;
            BarrierEventHandler.onExplosion(new ExplosionContext(sl,
                    explosion.method_55109(),
                    explosion.method_55107(),
                    explosion.method_8346(),
                    explosion.method_46406()));
        });
    }

    // ---- Direct entry points ----

    /** Fires the damage hub. Returns the modified amount, or {@code null} if cancelled. */
    public static Float fireDamage(net.minecraft.class_1309 victim, net.minecraft.class_1282 source, float amount) {
        // Handlers run in DAMAGE order, and each sees the context as the earlier ones left it; the
        // first cancel ends the loop. For example, if BarrierEventHandler cancels,
        // IndestructibleWallHandler through ModifierCombatHandler never run and the caller gets
        // null.
        DamageContext ctx = new DamageContext(victim, source, amount);
        for (var h : DAMAGE) {
            h.accept(ctx);
            if (ctx.cancelled()) return null;
        }
        // With no cancel, the caller gets the amount left in the context after
        // ModifierCombatHandler, which may differ from the amount passed in.
        return ctx.amount();
    }

    /** Fires the heal hub. Returns the modified amount, or {@code null} if cancelled. */
    public static Float fireHeal(net.minecraft.class_1309 entity, float amount) {
        HealContext ctx = new HealContext(entity, amount);
        // Heal has a single handler, SuppressionHandler, so there is no chain to stop early.
        SuppressionHandler.onLivingHeal(ctx);
        return ctx.cancelled() ? null : ctx.amount();
    }

    public static void onEntityTick(net.minecraft.class_1297 entity) {
        // All three handlers run on every entity tick in this order, and none of them can cancel
        // anything here.
        BarrierEventHandler.onEntityTickPre(entity);
        DomainHandler.onProjectileTick(entity);
        ReflectorHandler.onProjectileTick(entity);
    }

    /** True cancels the teleport. */
    public static boolean shouldBlockTeleport(net.minecraft.class_1297 entity, net.minecraft.class_243 target) {
        // Non-living entities, and entities in a level that is not a class_3218, are never
        // blocked.
        if (!(entity instanceof net.minecraft.class_1309 living)) return false;
        if (!(living.method_37908() instanceof net.minecraft.class_3218)) return false;
        return BarrierEventHandler.shouldBlockRawTeleport(living, target);
    }

    public static boolean onChat(net.minecraft.class_3222 sender, net.minecraft.class_2561 message) {
        ChatContext ctx = new ChatContext(sender, message);
        ChatIsolationHandler.onServerChat(ctx);
        // True means ChatIsolationHandler cancelled the message.
        return ctx.cancelled();
    }

    /** True cancels the sound. */
    public static boolean onSound(net.minecraft.class_1937 level,
                                  net.minecraft.class_6880<net.minecraft.class_3414> sound,
                                  net.minecraft.class_3419 source,
                                  net.minecraft.class_243 pos,
                                  float volume, float pitch) {
        // A null sound returns false without building a context, so it is never cancelled.
        if (sound == null) return false;
        SoundContext ctx = new SoundContext(level, sound, source, pos, volume, pitch);
        SoundIsolationHandler.onSound(ctx);
        return ctx.cancelled();
    }

    /** Forwards a critical hit to AccelerationHandler. */
    public static void onCriticalHit(net.minecraft.class_1657 attacker, net.minecraft.class_1297 target) {
        // Builds the context and passes it on; since nothing is returned, any cancel flag the
        // handler sets has no effect on the caller.
        AccelerationHandler.onCriticalHit(new CriticalHitContext(attacker, target));
    }

    // ---- Damage hub chain, in call order ----
    private static final List<Consumer<DamageContext>> DAMAGE = List.of(
            ContainmentService::onIncomingDamage,
            BarrierEventHandler::onIncomingDamage,
            IndestructibleWallHandler::onIncomingDamage,
            FullCounterHandler::onIncomingDamage,
            DeepSleepHandler::onIncomingDamage,
            TakeoverHandler::onIncomingDamage,
            AccelerationHandler::onIncomingDamage,
            ModifierCombatHandler::onIncomingDamage);

    /**
     * The SERVER_POST listener runs these in this order each tick; List.of makes the list
     * immutable, so the order can only change by editing it here.
     */
    private static final List<Consumer<MinecraftServer>> TICKS = List.of(
            BarrierPulseHandler::onServerTick,
            SuppressionHandler::onServerTick,
            BlackHoleFlightHandler::onServerTick,
            CoreFieldHandler::onServerTick,
            BarrierAttributes::onServerTick,
            DominionHandler::onServerTick,
            DomainHandler::onServerTick,
            ArroganzHandler::onServerTick,
            BattlefieldHandler::onServerTick,
            VeilHandler::onServerTick,
            ClashHandler::onServerTick,
            EmbracingDrainHandler::onServerTick,
            EnrageHandler::onServerTick,
            DeepSleepHandler::onServerTick,
            LastChanceHandler::onServerTick,
            IndestructibleWallHandler::onServerTick,
            TakeoverHandler::onServerTick,
            AccelerationHandler::onServerTick,
            FullCounterHandler::onServerTick);
}
