package com.dravovik.util;

import com.dravovik.DravoVik;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_1657;

/**
 * Re-taming for the takeover conversion. Resolves Tensura's {@code ISubordinate} tame method by
 * name; the resolver maps errors to null and every call is guarded, so a missing method leaves
 * the summon un-tamed instead of crashing.
 */
public final class SubordinateCompat {

    private SubordinateCompat() {}

    /** Tame-method candidates, tried in order. */
    private static final String[] TAME_NAMES = {"tame", "method_6170"};

    /** Resolved once; null if no candidate was found. */
    private static final MethodHandle TAME = resolveTame();

    private static MethodHandle resolveTame() {
        // The tame method must take a class_1657 and return void.
        MethodType sig = MethodType.methodType(void.class, class_1657.class);
        for (String name : TAME_NAMES) {
            try {
                // The first name that resolves is used, and later names are not tried.
                return MethodHandles.lookup().findVirtual(ISubordinate.class, name, sig);
            } catch (NoSuchMethodException | IllegalAccessException ignored) { }
        }
        // This warning runs once, during static initialisation, because TAME is resolved a single
        // time.
        DravoVik.LOGGER.warn("[DravoVik] ISubordinate.tame could not be resolved under any "
                + "known name - Takeover will transfer ownership without re-taming the summon");
        return null;
    }

    /** Re-tames {@code subordinate} to {@code owner}. No-op when resolution failed or the call throws. */
    public static void tame(ISubordinate subordinate, class_1657 owner) {
        if (TAME == null) return;
        try {
            // Any exception from the tame call is logged at debug level and swallowed, so the
            // takeover continues without re-taming.
            TAME.invoke(subordinate, owner);
        } catch (Throwable t) {
            DravoVik.LOGGER.debug("[DravoVik] ISubordinate.tame failed", t);
        }
    }
}
