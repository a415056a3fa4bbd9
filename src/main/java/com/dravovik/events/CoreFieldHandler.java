/*
 * Applies the area effects of barrier fields to living entities inside them on every fourth server
 * tick, and restores entities that are no longer covered. Each pass builds fresh sets of who was
 * fed, shrunk, grounded or offered flight. Regeneration and shrinking are attribute modifiers;
 * holders from the last pass that are missing from the new sets lose them, and then FED and SHRUNK
 * become the new sets. Flight granted here is marked with an entity tag, and grounding in the same
 * pass overrides it. Tagged players who are not lifted lose flight. restoreAll undoes everything
 * at once.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1656;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Area effects of barrier fields: regeneration, grounding, shrinking, burning and flight. */
public final class CoreFieldHandler {
    private CoreFieldHandler() {}

    // Ticks between field passes.
    private static final int CHECK_TICKS = 4;

    /**
     * Fixed ids let later passes find, resize or remove only this handler's modifiers, leaving
     * other modifiers on the same attribute alone.
     */
    private static final class_2960 REGEN_ID = class_2960.method_60655("dravovik", "charybdis_core_regen");
    private static final class_2960 SHRINK_ID = class_2960.method_60655("dravovik", "slime_core_shrink");
    /**
     * These sets hold the previous pass's holders and are compared against fedNow and shrunkNow to
     * find entities to restore.
     */
    private static final Set<UUID> FED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SHRUNK = ConcurrentHashMap.newKeySet();
    // Entity tag marking players whose flight was granted by a field.
    private static final String WIND_FLIGHT_TAG = "dravovik_wind_flight";
    private static int tickCounter = 0;

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("core_field", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        // The first pass runs on the fourth call.
        if (++tickCounter % CHECK_TICKS != 0) return;
        Set<UUID> fedNow = new HashSet<>();
        Set<UUID> shrunkNow = new HashSet<>();
        // Players inside a flight-granting field during this pass.
        Set<class_3222> windNow = new HashSet<>();
        // This spans all levels and fields, so a player grounded by one field and lifted by
        // another ends up grounded.
        Set<UUID> groundedNow = new HashSet<>();

        for (class_3218 level : server.method_3738()) {
            for (Barrier barrier : BarrierManager.in(level)) {
                if (BarrierManager.isFading(barrier)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null) continue;
                boolean feeds = type.magiculeRegenMultiplier > 1.0;
                boolean grounds = type.preventFlight;
                boolean shrinks = type.shrinkTall;
                boolean burns = type.flameField;
                boolean lifts = type.grantFlight;
                if (!feeds && !grounds && !shrinks && !burns && !lifts) continue;
                if (!BarrierPulseHandler.worthChecking(level, barrier)) continue;

                for (class_1309 entity : BarrierPulseHandler.entitiesNear(level, barrier)) {
                    if (!barrier.contains(entity.method_19538())) continue;
                    // Sheltered entities are the barrier's owner and entities the filter does not
                    // match. They are spared fire and are the only ones fed, while grounding,
                    // lifting and shrinking ignore shelter.
                    boolean sheltered = barrier.isOwner(entity.method_5667())
                            || !BarrierFilters.matches(barrier, type, entity);
                    if (grounds) {
                        ground(entity);
                        groundedNow.add(entity.method_5667());
                    }
                    if (lifts && entity instanceof class_3222 player) windNow.add(player);
                    // Within a pass, the first field that succeeds holds the entity. A false
                    // result lets a later field try.
                    if (shrinks && !shrunkNow.contains(entity.method_5667())) {
                        if (shrink(entity, type)) shrunkNow.add(entity.method_5667());
                    }
                    if (burns && !sheltered && !entity.method_5753()) {
                        // The duration is flameIgniteSeconds floored at zero.
                        entity.method_5639((float) Math.max(0.0, type.flameIgniteSeconds));
                    }
                    // Overlapping feeding fields do not stack, because the first one reached in a
                    // pass sets the amount.
                    if (feeds && !fedNow.contains(entity.method_5667())) {
                        if (sheltered) {
                            feed(entity, type.magiculeRegenMultiplier);
                            fedNow.add(entity.method_5667());
                        }
                    }
                }
            }
        }

        // Iterates a snapshot so entries can be removed. An entity that cannot be resolved in any
        // level is still dropped from FED but keeps its modifier.
        for (UUID id : List.copyOf(FED)) {
            if (fedNow.contains(id)) continue;
            class_1309 entity = resolve(server, id);
            if (entity != null) starve(entity);
            FED.remove(id);
        }
        FED.addAll(fedNow);

        for (UUID id : List.copyOf(SHRUNK)) {
            if (shrunkNow.contains(id)) continue;
            class_1309 entity = resolve(server, id);
            if (entity != null) unshrink(entity);
            SHRUNK.remove(id);
        }
        SHRUNK.addAll(shrunkNow);

        // Grounding wins over lifting; tagged players not lifted this pass lose the granted flight.
        Set<UUID> liftedNow = new HashSet<>();
        for (class_3222 player : windNow) {
            if (groundedNow.contains(player.method_5667())) continue;
            lift(player);
            liftedNow.add(player.method_5667());
        }
        // This also strips grounded players, since grounding kept them out of liftedNow.
        for (class_3222 player : server.method_3760().method_14571()) {
            if (liftedNow.contains(player.method_5667())
                    || !player.method_5752().contains(WIND_FLIGHT_TAG)) continue;
            drop(player);
        }

    }

    private static void lift(class_3222 player) {
        // Creative and spectator players, and players who can already fly, are left alone.
        if (player.method_7337() || player.method_7325()) return;
        class_1656 abilities = player.method_31549();
        // Players who could already fly get no tag, so leaving the field never removes flight they
        // had from elsewhere.
        if (abilities.field_7478) return;
        abilities.field_7478 = true;
        // drop and restoreAll look for this tag.
        player.method_5780(WIND_FLIGHT_TAG);
        player.method_7355();
    }

    private static void drop(class_3222 player) {
        // A player whose float is up keeps the tag and flight, and is checked again on the next
        // pass.
        if (BarrierFloatService.isUp(player.method_5667())) return;
        player.method_5738(WIND_FLIGHT_TAG);
        if (player.method_7337() || player.method_7325()) return;
        class_1656 abilities = player.method_31549();
        // Abilities are synced only when a flag actually changes.
        if (!abilities.field_7478 && !abilities.field_7479) return;
        abilities.field_7478 = false;
        abilities.field_7479 = false;
        player.method_7355();
    }

    private static boolean shrink(class_1309 entity, BarriersConfig.BarrierType type) {
        // Only players are shrunk.
        if (!(entity instanceof class_3222)) return false;

        // Both the vanilla scale and Tensura's height multiplier are held.
        boolean held = false;
        held |= hold(entity, class_5134.field_47760, type);
        held |= hold(entity, TensuraAttributes.HEIGHT_MULTIPLIER, type);
        return held;
    }

    /**
     * Sizes the SHRINK_ID modifier so the attribute lands on shrinkToScale. Dividing by 1 + amount
     * assumes the modifier multiplies the total by that factor. For example, an unshrunk value of
     * 1.0 with shrinkToScale 0.4 gives an amount of 0.4 / 1.0 - 1 = -0.6. On the next pass, 0.4 /
     * (1 - 0.6) recovers 1.0.
     */
    private static boolean hold(class_1309 entity, class_6880<class_1320> attribute, BarriersConfig.BarrierType type) {
        class_1324 instance = entity.method_5996(attribute);
        if (instance == null) return false;
        class_1322 ours = instance.method_6199(SHRINK_ID);
        double without = ours == null ? instance.method_6194() : instance.method_6194() / (1.0 + ours.comp_2449());
        if (without <= 0.0) return false;
        // Entities already at or below shrinkAboveScale, floored at 0.01, lose any old modifier
        // and stay out of SHRUNK.
        if (without <= Math.max(0.01, type.shrinkAboveScale)) {
            if (ours != null) instance.method_6200(SHRINK_ID);
            return false;
        }
        double amount = Math.max(0.01, type.shrinkToScale) / without - 1.0;
        // A near-equal amount is kept rather than removed and re-added on every pass.
        if (ours != null && Math.abs(ours.comp_2449() - amount) < 1.0e-4) return true;
        if (ours != null) instance.method_6200(SHRINK_ID);
        instance.method_26835(new class_1322(
                SHRINK_ID, amount, class_1322.class_1323.field_6331));
        return true;
    }

    /**
     * Removes the modifier from both attributes that shrink can hold.
     */
    private static void unshrink(class_1309 entity) {
        for (class_6880<class_1320> attribute : List.of(
                class_5134.field_47760,
                TensuraAttributes.HEIGHT_MULTIPLIER)) {
            class_1324 instance = entity.method_5996(attribute);
            if (instance != null && instance.method_6199(SHRINK_ID) != null) instance.method_6200(SHRINK_ID);
        }
    }

    /**
     * For players, the call guarded by method_6128 runs before the flag check, so it happens even
     * when neither flag is set.
     */
    private static void ground(class_1309 entity) {
        if (entity instanceof class_3222 player) {
            if (player.method_7337() || player.method_7325()) return;
            class_1656 abilities = player.method_31549();
            if (player.method_6128()) player.method_23670();
            if (!abilities.field_7478 && !abilities.field_7479) return;
            abilities.field_7479 = false;
            abilities.field_7478 = false;
            player.method_7355();
        } else entity.method_5875(false);
    }

    /** Adds the field's extra magicule regeneration on top of the entity's multiplier. */
    private static void feed(class_1309 entity, double multiplier) {
        // A multiplier of 1.5 adds 0.5, and values below 1 clamp to 0.
        addOrReplace(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, REGEN_ID, Math.max(0.0, multiplier - 1.0), class_1322.class_1323.field_6330);
    }

    private static void starve(class_1309 entity) {
        class_1324 instance = entity.method_5996(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (instance != null && instance.method_6199(REGEN_ID) != null) instance.method_6200(REGEN_ID);
    }

    private static void addOrReplace(class_1309 entity, class_6880<class_1320> attribute, class_2960 id, double amount, class_1322.class_1323 op) {
        class_1324 instance = entity.method_5996(attribute);
        if (instance == null) return;
        class_1322 existing = instance.method_6199(id);
        // Exact equality means an unchanged multiplier skips the remove-and-add.
        if (existing != null && existing.comp_2449() == amount) return;
        if (existing != null) instance.method_6200(id);
        instance.method_26835(new class_1322(id, amount, op));
    }

    /**
     * Searches every level by UUID and returns only living matches, or null if there are none.
     */
    private static @Nullable class_1309 resolve(MinecraftServer server, UUID id) {
        for (class_3218 level : server.method_3738()) {
            if (level.method_14190(id) instanceof class_1309 living) return living;
        }
        return null;
    }

    /** Removes every modifier and granted flight this handler has applied. */
    public static void restoreAll(MinecraftServer server) {
        for (UUID id : List.copyOf(FED)) {
            class_1309 entity = resolve(server, id);
            if (entity != null) starve(entity);
        }
        // Entities that could not be resolved are forgotten here but keep their modifiers.
        FED.clear();
        for (UUID id : List.copyOf(SHRUNK)) {
            class_1309 entity = resolve(server, id);
            if (entity != null) unshrink(entity);
        }
        SHRUNK.clear();
        for (class_3222 player : server.method_3760().method_14571()) {
            // Players whose float is up keep their tag and flight, as in drop.
            if (player.method_5752().contains(WIND_FLIGHT_TAG)) drop(player);
        }
    }
}
