// Stand-in for Tensura's race tags.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.class_2960;
import net.minecraft.class_6862;

public final class TensuraRaceTags {
    public static final class_6862<ManasRace> SPIRITUAL = tag("spiritual");
    public static final class_6862<ManasRace> DIVINE = tag("divine");

    private TensuraRaceTags() {
    }

    private static class_6862<ManasRace> tag(String path) {
        return class_6862.method_40092(RaceAPI.getRaceRegistryKey(), class_2960.method_60655("tensura", path));
    }
}
