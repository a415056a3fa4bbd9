package com.dravovik.util;

import com.dravovik.client.ClientVeilMates;
import com.dravovik.events.VeilHandler;

import net.minecraft.class_1297;
import net.minecraft.class_310;

public final class VeilSight {

    private VeilSight() {}

    /**
     * Side-aware veil check: on the client it consults the synced {@link ClientVeilMates}
     * cache, on the server it asks {@link VeilHandler}.
     */
    public static boolean shareVeil(class_1297 a, class_1297 b) {
        // An entity never shares a veil with itself, and a null entity shares with no one.
        if (a == null || b == null || a == b) return false;
        if (a.method_37908().method_8608())
            return isLocalOrMate(a) && isLocalOrMate(b);
        return VeilHandler.shareVeil(a.method_5667(), b.method_5667());
    }

    private static boolean isLocalOrMate(class_1297 e) {
        return e == class_310.method_1551().field_1724 || ClientVeilMates.isMate(e);
    }
}
