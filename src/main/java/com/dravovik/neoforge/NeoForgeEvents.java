/*
 * Bridges NeoForge game-bus events to the loader-neutral handlers; register() adds the
 * server-tick, damage, death/heal and world listeners in that order. Events that can be vetoed or
 * adjusted are wrapped in a context object and passed to one or more handlers. Any cancellation or
 * changed amount on the context is then copied back onto the event. Listeners of equal priority
 * fire in the order they were added, so the sequence of tick(...) and damage(...) calls fixes the
 * order the handlers run in. The death listener and the first attack listener use HIGHEST priority
 * to act before default-priority listeners.
 */
package com.dravovik.neoforge;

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
import com.dravovik.platform.event.TeleportContext;
import com.dravovik.util.BarrierAttributes;
import com.dravovik.util.BarrierPerf;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers game-bus listeners forwarding each loader event into the loader-neutral
 * handler contexts. Tick and damage handlers register through their method
 * references; cancellable / value-adjustable events build the matching context,
 * call the handler, and mirror the result back onto the event.
 */
public final class NeoForgeEvents {

    /**
     * The class holds only static registration methods.
     */
    private NeoForgeEvents() {
    }

    /**
     * Called once from the mod constructor; a second call would add every listener again, so each
     * handler would run twice per event.
     */
    public static void register() {
        registerTicks();
        registerDamage();
        registerLifecycle();
        registerWorld();
    }

    private static void registerTicks() {
        // Core ticks.
        tick(BarrierPulseHandler::onServerTick);
        tick(SuppressionHandler::onServerTick);
        tick(BlackHoleFlightHandler::onServerTick);
        tick(CoreFieldHandler::onServerTick);
        tick(BarrierAttributes::onServerTick);
        // Modifier ticks, registered after the core ticks.
        tick(DominionHandler::onServerTick);
        tick(DomainHandler::onServerTick);
        tick(ArroganzHandler::onServerTick);
        tick(BattlefieldHandler::onServerTick);
        tick(VeilHandler::onServerTick);
        tick(ClashHandler::onServerTick);
        tick(EmbracingDrainHandler::onServerTick);
        tick(EnrageHandler::onServerTick);
        tick(DeepSleepHandler::onServerTick);
        tick(LastChanceHandler::onServerTick);
        tick(IndestructibleWallHandler::onServerTick);
        tick(TakeoverHandler::onServerTick);
        tick(AccelerationHandler::onServerTick);
        tick(FullCounterHandler::onServerTick);
        // Perf timing: PRE at the start of the server tick, POST at its end.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e)
                -> BarrierPerf.onTickPre(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e)
                -> BarrierPerf.onTickPost(e.getServer()));
    }

    private static void tick(Consumer<MinecraftServer> handler) {
        // Each handler gets its own ServerTickEvent.Post listener, so it runs at the end of the
        // server tick, in registration order relative to the other tick handlers.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> handler.accept(e.getServer()));
    }

    private static void registerDamage() {
        // Handler order: containment/immune veto → barrier absorb → indestructible
        // wall → full counter → deep sleep / takeover / acceleration → ModifierCombat.
        damage(ContainmentService::onIncomingDamage);
        damage(BarrierEventHandler::onIncomingDamage);
        damage(IndestructibleWallHandler::onIncomingDamage);
        damage(FullCounterHandler::onIncomingDamage);
        damage(DeepSleepHandler::onIncomingDamage);
        damage(TakeoverHandler::onIncomingDamage);
        damage(AccelerationHandler::onIncomingDamage);
        damage(ModifierCombatHandler::onIncomingDamage);
    }

    private static void damage(Consumer<DamageContext> handler) {
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            // Once an earlier handler in the chain has cancelled the hit, the later handlers are
            // skipped.
            if (e.isCanceled()) return;
            // A fresh context is built from the event's current amount, so each handler sees what
            // the previous one left: if one handler lowers 10 to 4, the next starts from 4.
            DamageContext ctx = new DamageContext(e.getEntity(), e.getSource(), e.getAmount());
            handler.accept(ctx);
            // Cancellation takes precedence over any amount change, and the amount is written back
            // only when it differs, leaving the event untouched otherwise.
            if (ctx.cancelled()) e.setCanceled(true);
            else if (ctx.amount() != e.getAmount()) e.setAmount(ctx.amount());
        });
    }

    private static void registerLifecycle() {
        // Death vetoes: LastChance runs BEFORE Suppression. SoulConsumeHandler observes
        // only a death that actually happens, so it runs after both vetoes.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingDeathEvent e) -> {
            // At HIGHEST priority both vetoes decide before default-priority death listeners see
            // the event; a death that is already cancelled is left alone.
            if (e.isCanceled()) return;
            DeathContext ctx = new DeathContext(e.getEntity(), e.getSource());
            LastChanceHandler.onLivingDeath(ctx);
            // Returning here keeps Suppression from being consulted for a death that LastChance
            // has already prevented.
            if (ctx.cancelled()) { e.setCanceled(true); return; }
            SuppressionHandler.onLivingDeath(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
            if (!ctx.cancelled()) SoulConsumeHandler.onDeath(e.getEntity());
        });
        NeoForge.EVENT_BUS.addListener((LivingHealEvent e) -> {
            // Healing has a single handler and no check for an earlier cancellation; a cancel or a
            // changed amount is mirrored back the same way as for damage.
            HealContext ctx = new HealContext(e.getEntity(), e.getAmount());
            SuppressionHandler.onLivingHeal(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
            else if (ctx.amount() != e.getAmount()) e.setAmount(ctx.amount());
        });
    }

    private static void registerWorld() {
        // Spawn prevention for mobs at the position check.
        NeoForge.EVENT_BUS.addListener((MobSpawnEvent.PositionCheck e) -> {
            // Only Mob spawns in a server level are checked; anything else passes through
            // untouched.
            if (!(e.getEntity() instanceof Mob mob)) return;
            if (!(e.getLevel().getLevel() instanceof ServerLevel sl)) return;
            SpawnCheckContext ctx = new SpawnCheckContext(mob, sl);
            BarrierEventHandler.onSpawnPositionCheck(ctx);
            // A veto sets the FAIL result rather than cancelling, because a position check reports
            // failure through its result.
            if (ctx.cancelled()) e.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        });
        // The same veto on FinalizeSpawnEvent, cancelling the spawn.
        NeoForge.EVENT_BUS.addListener((FinalizeSpawnEvent e) -> {
            if (!(e.getEntity() instanceof Mob mob)) return;
            if (!(e.getLevel().getLevel() instanceof ServerLevel sl)) return;
            SpawnCheckContext ctx = new SpawnCheckContext(mob, sl);
            BarrierEventHandler.onSpawnPositionCheck(ctx);
            // The veto is carried as setSpawnCancelled, the event's own way to stop the spawn.
            if (ctx.cancelled()) e.setSpawnCancelled(true);
        });
        NeoForge.EVENT_BUS.addListener((EntityTeleportEvent e) -> {
            // The context carries the destination as a Vec3 built from the event's target
            // coordinates, and only a cancel is mirrored back.
            TeleportContext ctx = new TeleportContext(e.getEntity(),
                    new Vec3(e.getTargetX(), e.getTargetY(), e.getTargetZ()));
            BarrierEventHandler.onEntityTeleport(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((ExplosionEvent.Detonate e) -> {
            // The handler receives the centre, the radius, the event's affected-block list and the
            // direct source entity, and nothing is copied back onto the event.
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            BarrierEventHandler.onExplosion(new ExplosionContext(sl, e.getExplosion().center(),
                    e.getExplosion().radius(), e.getAffectedBlocks(),
                    e.getExplosion().getDirectSourceEntity()));
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre e) -> {
            // Runs before each entity tick, and the three handlers are called in this order on the
            // same entity.
            BarrierEventHandler.onEntityTickPre(e.getEntity());
            DomainHandler.onProjectileTick(e.getEntity());
            ReflectorHandler.onProjectileTick(e.getEntity());
        });
        // A claim-escape swing fires the escape and cancels the attack itself.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (AttackEntityEvent e) -> {
            // Only server players are considered, and only for swings that the handler classifies
            // as a claim escape.
            if (!(e.getEntity() instanceof ServerPlayer player)) return;
            if (!BarrierEventHandler.isClaimEscapeSwing(player, e.getTarget())) return;
            AttackContext ctx = new AttackContext(player, e.getTarget());
            BarrierEventHandler.onAttackEntity(ctx);
            // The attack is cancelled whatever the handler left on the context, so the swing
            // triggers the escape instead of landing.
            e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent e) -> {
            // This is the general attack path, where the handler's context decides whether the
            // attack is cancelled.
            AttackContext ctx = new AttackContext(e.getEntity(), e.getTarget());
            BarrierEventHandler.onAttackEntity(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
            // Breaks are checked only in server levels, and the context carries the level, the
            // position and the breaking player.
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            BlockBreakContext ctx = new BlockBreakContext(sl, e.getPos(), e.getPlayer());
            BarrierEventHandler.onBlockBreak(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> {
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            // Placement gets the same server-level filter, with the placing entity in place of the
            // player.
            BlockPlaceContext ctx = new BlockPlaceContext(sl, e.getPos(), e.getEntity());
            BarrierEventHandler.onBlockPlace(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Both calls only observe the joining entity; the join itself is not cancelled here.
            BarrierEventHandler.onEntityJoin(e.getEntity());
            AccelerationHandler.onProjectileSpawn(e.getEntity());
        });
        NeoForge.EVENT_BUS.addListener((ServerChatEvent e) -> {
            // The player's chat message is handed over, and a cancel from the context stops it.
            ChatContext ctx = new ChatContext(e.getPlayer(), e.getMessage());
            ChatIsolationHandler.onServerChat(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
        });
        // Sound: both the positional and the entity-bound variant skip a null sound.
        NeoForge.EVENT_BUS.addListener((PlayLevelSoundEvent.AtPosition e) -> {
            if (e.getSound() == null) return;
            // Volume and pitch are read from the event's current new values, and only cancellation
            // is copied back from the context.
            SoundContext ctx = new SoundContext(e.getLevel(), e.getSound(), e.getSource(),
                    e.getPosition(), e.getNewVolume(), e.getNewPitch());
            SoundIsolationHandler.onSound(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((PlayLevelSoundEvent.AtEntity e) -> {
            // The entity-bound variant also needs the entity, because its position is used as the
            // sound's location.
            if (e.getSound() == null || e.getEntity() == null) return;
            SoundContext ctx = new SoundContext(e.getLevel(), e.getSound(), e.getSource(),
                    e.getEntity().position(), e.getNewVolume(), e.getNewPitch());
            SoundIsolationHandler.onSound(ctx);
            if (ctx.cancelled()) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((CriticalHitEvent e) -> {
            // Only hits the event already marks as critical reach the acceleration handler, and
            // nothing from the call is written back to the event.
            if (!e.isCriticalHit()) return;
            AccelerationHandler.onCriticalHit(
                    new CriticalHitContext(e.getEntity(), e.getTarget()));
        });
    }
}
