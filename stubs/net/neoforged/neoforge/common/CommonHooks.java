// Stand-in for NeoForge's CommonHooks: its game patches, hung on the Minecraft stand-in's hooks, post the game events.
package net.neoforged.neoforge.common;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * NeoForge's CommonHooks is static helpers that the game's patches call, while install here hangs
 * listeners on the game's hook lists, once.
 */
public final class CommonHooks {
    private static boolean installed;

    private CommonHooks() {
    }

    /**
     * Called once by the launcher of a NeoForge game. Events the stand-in game has no hook for (attack,
     * block break and place, spawn checks, teleport) are posted on {@link NeoForge#EVENT_BUS} by whoever
     * plays that part.
     */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        MinecraftServer.START_TICK.add(server -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server)));
        MinecraftServer.END_TICK.add(server -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)));
        class_1297.TICK_HOOKS.add(entity -> NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)));
        class_1309.HURT_HOOKS.add((entity, source, amount) -> {
            LivingIncomingDamageEvent e = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, source, amount));
            return e.isCanceled() ? null : e.getAmount();
        });
        class_1309.HEAL_HOOKS.add((entity, amount) -> {
            LivingHealEvent e = NeoForge.EVENT_BUS.post(new LivingHealEvent(entity, amount));
            return e.isCanceled() ? null : e.getAmount();
        });
        class_1309.DEATH_HOOKS.add((entity, source) ->
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled());
        class_1657.CRIT_HOOKS.add((player, target) ->
                NeoForge.EVENT_BUS.post(new CriticalHitEvent(player, target, true)));
        // Answers false whatever listeners do, while in NeoForge cancelling EntityJoinLevelEvent
        // keeps the entity out.
        class_1937.ENTITY_JOIN_HOOKS.add((entity, level) -> {
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity));
            return false;
        });
        // The entity list is dropped, while NeoForge's Detonate event carries it so listeners can
        // change who is hit.
        class_1927.DETONATE_HOOKS.add((level, explosion, entities) ->
                NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion)));
        class_1937.SOUND_HOOKS.add((level, except, x, y, z, sound, source, volume, pitch) ->
                NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(level, new class_243(x, y, z), sound, source,
                        volume, pitch)).isCanceled());
        class_3244.CHAT_HOOKS.add((player, message) ->
                NeoForge.EVENT_BUS.post(new ServerChatEvent(player, message.method_46291())).isCanceled());
    }
}
