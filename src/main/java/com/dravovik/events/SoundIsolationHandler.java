package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.SoundContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2767;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_6880;

/**
 * Sound Isolation runtime: sounds inside an isolation barrier are heard only by players inside that
 * barrier; sounds outside are heard only by players outside every isolation barrier. Implemented by
 * cancelling the sound near an isolation barrier and re-sending a vanilla sound packet to exactly the
 * players in range on the allowed side.
 */
public final class SoundIsolationHandler {

    private SoundIsolationHandler() {}

    public static void onSound(SoundContext event) {
        class_243 pos = event.pos();
        if (!(event.level() instanceof class_3218 level)) return;
        class_6880<class_3414> sound = event.sound();
        if (sound == null) return;

        List<Barrier> isolating = null;
        for (Barrier barrier : BarrierManager.in(level)) {
            if (BarrierManager.isFading(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.soundIsolation) continue;
            if (isolating == null) isolating = new ArrayList<>(4);
            isolating.add(barrier);
        }
        if (isolating == null) return; // no isolation barriers in this level -> vanilla hearing

        float volume = event.volume();
        // Hearing range is 16 blocks scaled by volumes above 1: volume 2 gives 32, and quieter
        // sounds keep 16.
        double range = 16.0D * (volume > 1.0F ? volume : 1.0F);
        Barrier sourceBarrier = null;
        boolean relevant = false;
        // The first barrier containing the source wins and ends the scan. Nearness is only used to
        // decide whether to intercept at all.
        for (Barrier barrier : isolating) {
            if (barrier.contains(pos)) {
                sourceBarrier = barrier;
                relevant = true;
                break;
            }
            // A barrier counts as near when its center is within range + radius of the sound,
            // compared squared. For example, range 16 and radius 10 gives 26 blocks.
            double reach = range + barrier.radius;
            if (barrier.center().method_1025(pos) <= reach * reach) relevant = true;
        }
        if (!relevant) return; // no isolation barrier anywhere near this sound -> vanilla hearing

        // Once cancelled, the packet below is the only delivery, so every allowed listener must
        // receive it here.
        event.cancel();
        class_2767 packet = new class_2767(sound, event.source(), pos.field_1352, pos.field_1351, pos.field_1350,
                volume, event.pitch(), level.method_8409().method_43055());
        double rangeSqr = range * range;
        for (class_3222 player : level.method_18456()) {
            // The same range is used for relevance, so listeners beyond it get nothing.
            if (player.method_19538().method_1025(pos) > rangeSqr) continue;
            if (hears(sourceBarrier, isolating, player)) player.field_13987.method_14364(packet);
        }
    }

    /** Sound from inside a barrier → listener must be inside that barrier; otherwise → outside every isolation barrier. */
    private static boolean hears(Barrier sourceBarrier, List<Barrier> isolating, class_3222 player) {
        if (sourceBarrier != null) return sourceBarrier.contains(player.method_19538());
        // For an outside sound, a listener inside any isolation barrier is excluded, even one far
        // from the source.
        for (Barrier barrier : isolating) {
            if (barrier.contains(player.method_19538())) return false;
        }
        return true;
    }
}
