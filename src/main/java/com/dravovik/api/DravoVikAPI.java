package com.dravovik.api;

import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Control barriers from other mods. Barriers are addressed by id: the create calls return one, and that id is what
 * the other calls take.
 */
public final class DravoVikAPI {

    /**
     * Static entry points only; never instantiated.
     */
    private DravoVikAPI() {
    }

    /** Creates a panel wall between two corner points. Returns the barrier id, or -1 on failure. */
    public static int createPanel(class_3218 level, class_243 corner1, class_243 corner2, String typeId,
                                  @Nullable class_3222 owner) {
        Barrier b = BarrierManager.createPanel(level, corner1, corner2, typeId, owner);
        // -1 is the only failure signal; check for it before passing the id to exists, dispel or
        // removeNow.
        return b == null ? -1 : b.id;
    }

    /** Creates a spherical barrier. Returns the id, or -1 on failure. */
    public static int createBarrier(class_3218 level, class_243 center, double radius, String typeId,
                                    @Nullable class_3222 owner) {
        Barrier b = BarrierManager.create(level, center, typeId, radius, owner);
        return b == null ? -1 : b.id;
    }

    /** Creates a three-point pyramid. Returns the id, or -1 on failure. */
    public static int createPyramid(class_3218 level, class_243 a, class_243 b, class_243 c, String typeId,
                                    @Nullable class_3222 owner) {
        // The corners reach the manager as one list in the order a, b, c; List.of throws on a null
        // corner.
        Barrier barrier = BarrierManager.createTriangle(level, List.of(a, b, c), typeId, owner);
        return barrier == null ? -1 : barrier.id;
    }

    /** Whether the id still names a live barrier. */
    public static boolean exists(int id) {
        return BarrierManager.byId(id) != null;
    }

    /** Whether the point is inside any live barrier. */
    public static boolean isInsideAny(class_3218 level, class_243 pos) {
        return !BarrierManager.at(level, pos).isEmpty();
    }

    /** Starts the dispel on a barrier. Returns false when the id names no barrier. */
    public static boolean dispel(int id) {
        Barrier b = BarrierManager.byId(id);
        if (b == null) {
            return false;
        }
        // This only starts the dispel, so the barrier may still exist right after true is
        // returned.
        BarrierManager.dispel(b);
        return true;
    }

    /** Removes a barrier immediately. */
    public static boolean removeNow(int id) {
        // Passes the manager's result through; unlike dispel, there is no separate lookup first.
        return BarrierManager.remove(id);
    }
}
