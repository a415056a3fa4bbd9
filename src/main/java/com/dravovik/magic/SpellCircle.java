package com.dravovik.magic;

import com.dravovik.DravoVik;

import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Magic circle entities shown for barrier spells. Charging circles are tracked per caster and slot,
 * kept alive while the cast loop keeps asking for them, and dropped once it stops; {@link #flash}
 * spawns untracked one-shot circles.
 */
public final class SpellCircle {

    private SpellCircle() {
    }

    /** Server-side state for one slot's circle, refreshed by the cast loop while charging. */
    private static final class Live {
        int entityId;
        class_243 at = class_243.field_1353;
        float size = 3.0F;
        MagicCircleVariant variant = MagicCircleVariant.SPACE;
        boolean upright;
        int castTicks = 40;
        double progress;
        long asked;
    }

    private record Slot(UUID caster, int index) {
    }

    private static final Map<Slot, Live> CIRCLES = new ConcurrentHashMap<>();

    /** Single-circle convenience (slot 0). */
    public static void show(class_3222 caster, class_243 at, float size, MagicCircleVariant variant,
                            boolean upright, int castTicks, double progress) {
        show(caster, 0, at, size, variant, upright, castTicks, progress);
    }

    /** Show/update {@code caster}'s circle {@code slot} (called each charging tick). Reuses the same entity for a slot. */
    public static void show(class_3222 caster, int slot, class_243 at, float size, MagicCircleVariant variant,
                            boolean upright, int castTicks, double progress) {
        class_3218 level = caster.method_51469();
        // There is one Live per caster and slot. Later calls reuse it, so each tick moves the same
        // entity instead of spawning a new one.
        Live live = CIRCLES.computeIfAbsent(new Slot(caster.method_5667(), slot), k -> new Live());
        live.at = clearOfFluid(level, at);
        // Size is floored at 1.5, cast time at 20 ticks, and progress is clamped to 0..1.
        live.size = Math.max(1.5F, size);
        live.variant = variant;
        live.upright = upright;
        live.castTicks = Math.max(20, castTicks);
        live.progress = Math.max(0.0, Math.min(1.0, progress));
        // This stamps the request time. tick drops the circle once the stamp is more than 2 ticks
        // old.
        live.asked = level.method_8510();
        apply(level, caster, live);
    }

    /** Server tick: drops circles not asked for in the last two ticks and re-applies the rest. */
    public static void tick(MinecraftServer server) {
        if (CIRCLES.isEmpty()) return;
        // The loop runs over a snapshot, so removing entries inside it is allowed.
        for (Map.Entry<Slot, Live> e : Map.copyOf(CIRCLES).entrySet()) {
            class_3222 caster = server.method_3760().method_14602(e.getKey().caster());
            // When the caster is offline only the entry is removed. The entity is left to run out
            // its own life.
            if (caster == null) {
                CIRCLES.remove(e.getKey());
                continue;
            }
            Live live = e.getValue();
            class_3218 level = caster.method_51469();
            // A circle asked for at tick 100 is kept through tick 102 and dropped at 103.
            if (level.method_8510() - live.asked > 2L) {
                drop(level, e.getKey(), live);
                continue;
            }
            apply(level, caster, live);
        }
    }

    private static void apply(class_3218 level, class_3222 caster, Live live) {
        // The circle respawns when no id is recorded or the old entity is gone, so a circle lost
        // mid-cast comes back.
        MagicCircle circle = live.entityId == 0 ? null
                : level.method_8469(live.entityId) instanceof MagicCircle c && c.method_5805() ? c : null;
        if (circle == null) {
            circle = spawn(level, caster, live.at, live.size, live.variant, live.upright, live.castTicks);
            // If the spawn failed, entityId is left as it was and the next apply tries again.
            if (circle == null) return;
            live.entityId = circle.method_5628();
        } else {
            circle.method_33574(live.at);
            circle.field_6037 = true;
        }
        circle.setChargedEnergy((float) live.progress);
        // The circle grows from a quarter of full size to full size. Size 4 at progress 0.5 gives
        // 4 × 0.625 = 2.5.
        circle.setVisualSize(live.size * (float) (0.25 + 0.75 * live.progress));
    }

    /** A one-shot, fully charged circle that lives for {@code lifeTicks} plus the spawn padding. */
    public static void flash(class_3222 caster, class_243 at, float size, MagicCircleVariant variant,
                             boolean upright, int lifeTicks) {
        class_3218 level = caster.method_51469();
        // Unlike show, the size here is used as given, without the 1.5 floor.
        MagicCircle circle = spawn(level, caster, clearOfFluid(level, at), size, variant, upright, lifeTicks);
        if (circle == null) return;
        circle.setChargedEnergy(1.0F);
        circle.setVisualSize(size);
    }

    /** Removes all of {@code caster}'s circles. */
    public static void hide(class_3222 caster) {
        for (Map.Entry<Slot, Live> e : Map.copyOf(CIRCLES).entrySet()) {
            if (e.getKey().caster().equals(caster.method_5667())) {
                drop(caster.method_51469(), e.getKey(), e.getValue());
            }
        }
    }

    private static void drop(class_3218 level, Slot slot, Live live) {
        CIRCLES.remove(slot);
        // An entityId of 0 means no entity was ever spawned for this slot.
        if (live.entityId == 0) return;
        class_1297 circle = level.method_8469(live.entityId);
        // Only a MagicCircle is discarded, so an id now held by another entity is left alone.
        if (circle instanceof MagicCircle) {
            circle.method_31472();
        }
    }

    /**
     * Lifts the anchor in 0.75-block steps until it is out of any fluid; if it is still in fluid
     * after four steps, it is placed 3 blocks up.
     */
    private static class_243 clearOfFluid(class_3218 level, class_243 at) {
        // The steps tried are 0, 0.75, 1.5, 2.25 and 3 blocks up. The fallback repeats the last
        // step.
        for (int up = 0; up <= 4; up++) {
            class_243 p = at.method_1031(0.0, up * 0.75, 0.0);
            if (level.method_8316(class_2338.method_49638(p)).method_15769()) return p;
        }
        return at.method_1031(0.0, 3.0, 0.0);
    }

    private static MagicCircle spawn(class_3218 level, class_3222 caster, class_243 at, float size,
                                     MagicCircleVariant variant, boolean upright, int castTicks) {
        try {
            MagicCircle circle = new MagicCircle(level, caster);
            circle.setVariant(variant);
            circle.setSpinning(true);
            circle.setSize(size);
            circle.setVisualSize(size * 0.25F);
            circle.setChargedEnergy(0.0F); // start uncharged; the cast loop raises it
            // Life runs 40 ticks past the cast, so the circle outlasts the charge. tick or hide
            // discard it sooner.
            circle.setLife(castTicks + 40);
            circle.setFollowPosition(false);
            // Upright circles use a follow-view distance of 0, the others -1.
            circle.setFollowViewDistance(upright ? 0.0F : -1.0F);
            circle.method_33574(at);
            if (!level.method_8649(circle)) return null;
            circle.triggerAnim("controller", "start");
            return circle;
        } catch (Throwable t) {
            // Degrade to no visual rather than breaking the spell.
            DravoVik.LOGGER.warn("[DravoVik] Could not spawn a spell circle: {}", t.toString());
            return null;
        }
    }

    /** Clears all tracked circles. */
    public static void reset() {
        // This only forgets the tracking. Spawned entities stay until their life runs out.
        CIRCLES.clear();
    }
}
