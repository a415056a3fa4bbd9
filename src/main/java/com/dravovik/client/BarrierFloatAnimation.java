package com.dravovik.client;

import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.network.BarrierSyncPayload;

import dev.architectury.event.events.client.ClientTickEvent;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;

/**
 * Keeps a floating caster still: every client tick, each barrier of the float shape has its caster's walk animation
 * speed set to zero. Gated on a config switch.
 */
public final class BarrierFloatAnimation {

    /** Shape code of the float barrier. */
    private static final int WALK_SHAPE = 9;

    private BarrierFloatAnimation() {
    }

    public static void register() {
        ClientTickEvent.CLIENT_POST.register(BarrierFloatAnimation::onClientTick);
    }

    private static void onClientTick(class_310 mc) {
        if (mc.field_1687 == null) {
            return;
        }
        if (!BarrierSkillConfig.get().BarrierMaster.barrierFloat().stillWhileFlying) {
            return;
        }

        List<BarrierSyncPayload.Entry> entries = ClientBarrierCache.barriers();
        if (entries.isEmpty()) {
            return;
        }
        for (BarrierSyncPayload.Entry entry : entries) {
            // Only float-shape entries with at least one point are used; entries synced without
            // points are skipped.
            if (entry.shape() != WALK_SHAPE || entry.points() == null || entry.points().length == 0) {
                continue;
            }
            // the first point of a float barrier carries the caster's entity id
            int casterId = (int) entry.points()[0];
            // The point value is truncated to int, and negative ids are skipped before the entity
            // lookup.
            if (casterId < 0) {
                continue;
            }
            class_1297 caster = mc.field_1687.method_8469(casterId);
            if (caster instanceof class_1309 rider) {
                // Set on every tick rather than once, so the value holds for as long as the
                // barrier stays in the synced list.
                rider.field_42108.method_48567(0.0F);
            }
        }
    }

}
